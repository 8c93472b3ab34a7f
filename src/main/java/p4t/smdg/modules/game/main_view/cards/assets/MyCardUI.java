/*
 * Shows the signed-in user's own card. Once the layout is on stage, a tap on the photo checks the
 * connection and opens that user's profile, and UI_ADDED is raised. changeHeartState swaps the
 * panel background for the neutral, like or unlike state, and loadImage fetches the medium photo
 * URL and raises ON_MY_CARD_LOADED once the image is shown. Every entry point and callback checks
 * mIsDead first, because callbacks can run after stopAndDestruct has nulled the views.
 */
package p4t.smdg.modules.game.main_view.cards.assets;

import android.view.View;
import android.widget.ImageView;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.profile.ProfileManager;

public class MyCardUI extends ObjectUI {
    /**
     * Raised after the profile photo is shown; the dispatch is posted to the photo view, so
     * listeners run from that view's queue.
     */
    public static final String ON_MY_CARD_LOADED = "ON_MY_CARD_LOADED";
    /**
     * Raised at the end of onAddedToStage, once the views are looked up and the click handler is
     * set.
     */
    public final String UI_ADDED = "UI_ADDED";
    private View mPanel = null;
    private ImageView mProfilePhotoBig = null;

    public MyCardUI() {
        super(R.layout.m_my_card);
        // Views are looked up only after the layout reaches the stage, so mProfilePhotoBig and
        // mPanel stay null until then, and changeHeartState returns early while mPanel is null.
        addEvent(ON_ADDED_TO_STAGE, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if (!mIsDead) {
                    onAddedToStage();
                }
            }
        });
    }

    public void onAddedToStage() {
        mProfilePhotoBig = (ImageView) mMainView.findViewById(R.id.ivMyPerson);
        mProfilePhotoBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsDead) {
                    NetworkManager.getInstance().checkConnection(new IListener() {
                        @Override
                        public void onCall(final Object... args) {
                            // The connection check answers later, so the card may have been
                            // destroyed in the meantime.
                            if (mIsDead) return;
                            ProfileManager.showProfile(GeneralInfo.getInstance().getUserID());
                        }
                    });
                }
            }
        });
        mPanel = mMainView.findViewById(R.id.flMyCard);
        dispatchEvent(UI_ADDED);
    }

    public void changeHeartState(HeartState pState) {
        if (mIsDead || mPanel == null) return;
        int tmpImage;
        switch (pState) {
            case NOTHING:
                tmpImage = R.drawable.left_panel;
                break;
            case LIKE:
                tmpImage = R.drawable.left_panel_yes;
                break;
            case UNLIKE:
                tmpImage = R.drawable.left_panel_no;
                break;
            default:
                tmpImage = R.drawable.left_panel;
        }
        // Padding is read now and put back after the swap, because setting a drawable background
        // can replace the view's padding with the drawable's own padding.
        final int tmpPL = mPanel.getPaddingLeft();
        final int tmpPT = mPanel.getPaddingTop();
        final int tmpPR = mPanel.getPaddingRight();
        final int tmpPB = mPanel.getPaddingBottom();
        if (tmpImage > 0) {
            final int imageRes = tmpImage;
            Runnable tmpR = new Runnable() {
                @Override
                public void run() {
                    if (!mIsDead) {
                        mPanel.setBackgroundResource(imageRes);
                        mPanel.setPadding(tmpPL, tmpPT, tmpPR, tmpPB);
                        mPanel.invalidate();
                        mPanel.requestLayout();
                    }
                }
            };
            // The swap is handed to AnimationGlobal for this card and panel, and it still checks
            // mIsDead when it runs.
            AnimationGlobal.doHeavyCodeAfterAnimations(tmpR, this, mPanel);
        }
    }

    public void loadImage() {
        if (mIsDead) return;
        UserInfoManager tmpUIM = UserInfoManager.getInstance();
        String tmpImageUrl = tmpUIM.getUserInfo().mPhoto_url_medium;
        // A missing or empty URL skips the load, and in that case ON_MY_CARD_LOADED is never
        // raised.
        if (tmpImageUrl != null && tmpImageUrl.length() > 0)
            NextPhotoManager.getInstance().showImage(this.hashCode(), mProfilePhotoBig, tmpImageUrl, true, true, new IListener() {
                @Override
                public void onCall(final Object... args) {
                    if (!mIsDead) {
                        mProfilePhotoBig.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsDead) {
                                    dispatchEvent(ON_MY_CARD_LOADED);
                                }
                            }
                        });
                    }
                }
            });
    }

    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            // Marked dead first, so any pending callback sees the flag and does nothing once the
            // views below are nulled.
            mIsDead = true;
            AnimationGlobal.clearClass(this);
            if (mProfilePhotoBig != null) {
                mProfilePhotoBig.setOnClickListener(null);
                mProfilePhotoBig = null;
            }
            mPanel = null;
            super.stopAndDestruct();
        }
    }
}
