/*
 * Shows an animated row of award icons with the player's and partner's avatars, and reports how
 * far a moving progress strip has travelled. Once the view is on stage, init runs after layout,
 * because it needs measured widths. It spaces the awards to fit the screen, puts the avatar pair
 * over the award at the position from SGInfo, and slides mCoupleProgress from off-screen to x 0. A
 * 30 ms polling loop reads the strip's translation and dispatches AWARD_POSITION_CHANGED and
 * AWARD_PROGRESS. mIsDead, set by stopAndDestruct, makes every posted callback and the loop stop
 * on their next check.
 */
package p4t.smdg.modules.super_game.score_new;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.super_game.SGInfo;
import p4t.smdg.modules.super_game.level2.Coords;

public class ScoreAwardsUI extends ObjectUI implements IDestructible {
    public static final String SCORE_AWARDS_UI_ADDED = "SCORE_AWARDS_UI_ADDED";
    /**
     * Avatar side length in pixels, passed as both width and height when the two photos are
     * loaded.
     */
    public static int SCORE_AVA_SIZE_W_H = GeneralInfo.getInstance().calculatePixels(294);

    protected static final String AWARD_PROGRESS = "AWARD_PROGRESS";
    protected static final String AWARD_POSITION_CHANGED = "AWARD_POSITION_CHANGED";

    private SGInfo mSGInfo = null;
    private boolean mAmIChampion = false;
    private ImageView mMyCrown = null;
    private ImageView mPartnerCrown = null;
    private ImageView mRightImg = null;
    private ImageView mLeftImg = null;
    private RelativeLayout mCoupleProgress;
    /**
     * Maps award positions 0..9 to the ids ivAward1..ivAward10, filled in init; the position from
     * SGInfo is used as a key, so it must lie in 0..9.
     */
    private Map<Integer,Integer> mAwardIdMap = new HashMap<>();

    /**
     * Set when the strip animation's listener runs; it stops the polling loop.
     */
    private boolean mAnimationEnded = false;
    /**
     * X at which the score progress reaches 1: the avatar pair's centre over the chosen award; the
     * strip's translation is compared with it.
     */
    private int mAwardXPos = 0;

    public ScoreAwardsUI(SGInfo mine, boolean amIChampion) {
        super(R.layout.m_score_awards);

        mSGInfo = mine;
        mAmIChampion = amIChampion;

        addEvent(ON_ADDED_TO_STAGE, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if(!mIsDead) {
                    onAddedToStage();
                }
            }
        });
    }

    private void onAddedToStage() {
        if(!mIsDead) {
            // Posting defers init to a later UI-thread message, so views measured in the layout
            // pass report real widths instead of 0.
            mMainView.findViewById(R.id.ivAwardRight).post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsDead) init();
                }
            });
        }
    }

    private void initAwardMap() {
        mAwardIdMap.put(0, R.id.ivAward1);
        mAwardIdMap.put(1, R.id.ivAward2);
        mAwardIdMap.put(2, R.id.ivAward3);
        mAwardIdMap.put(3, R.id.ivAward4);
        mAwardIdMap.put(4, R.id.ivAward5);
        mAwardIdMap.put(5, R.id.ivAward6);
        mAwardIdMap.put(6, R.id.ivAward7);
        mAwardIdMap.put(7, R.id.ivAward8);
        mAwardIdMap.put(8, R.id.ivAward9);
        mAwardIdMap.put(9, R.id.ivAward10);
    }

    /**
     * Sizes the row so three full awards and a partly visible fourth fit with four equal gaps. For
     * example, award width 90 and screen 1080 give visible part 90/3*2 = 60 in integer math, and
     * space (1080 - (270 + 60)) / 4 = 187. The line length is then 90*12 + 187*13 = 3511.
     */
    private void init() {
        if (!mIsDead) {
            int tmpPos = mSGInfo.calculateAwardPosition();
            int tmpAwardWidth = mMainView.findViewById(R.id.ivAwardLeft).getMeasuredWidth();
            int tmpVisiblePartOfAwardWidth = (int) Math.floor(tmpAwardWidth / 3 * 2);
            int tmpScreenWidth = GeneralInfo.getInstance().getDisplaySize().width();
            int tmpNumberOfVisibleSpaces = 4;
            int tmpSpace = (int) Math.floor((tmpScreenWidth - (tmpAwardWidth * 3 + tmpVisiblePartOfAwardWidth)) / tmpNumberOfVisibleSpaces);

            mCoupleProgress = (RelativeLayout) mMainView.findViewById(R.id.rlCoupleProgress);
            // Returning false leaves touches unconsumed, so they still reach the child views and
            // the scroll view.
            mMainView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            initAwardMap();

            int tmpLineLength = tmpAwardWidth * 12 + tmpSpace * 13;

            // Margins and the progress bar width must be set before the posted runnable below
            // reads award positions.
            initAwardsRow(tmpSpace, tmpVisiblePartOfAwardWidth, tmpLineLength);

            mLeftImg = (ImageView) mMainView.findViewById(R.id.ivLeftImage);
            mRightImg = (ImageView) mMainView.findViewById(R.id.ivRightImage);
            mMyCrown = (ImageView) mMainView.findViewById(R.id.ivMyCrown);
            mPartnerCrown = (ImageView) mMainView.findViewById(R.id.ivPartnerCrown);

            // Shared by whichever crown is shown; it shows two long toasts at the top centre, a
            // title and then a description.
            View.OnClickListener tmpOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsDead) {
                        Toast tmpTooltip = Toast.makeText(mContext, mContext.getString(R.string.leader_of_pair), Toast.LENGTH_LONG);
                        tmpTooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);

                        tmpTooltip.show();
                        tmpTooltip = Toast.makeText(mContext, mContext.getString(R.string.leader_of_pair_desc), Toast.LENGTH_LONG);
                        tmpTooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        tmpTooltip.show();
                    }
                }
            };

            // Only one crown is made visible: the player's own if champion, otherwise the
            // partner's.
            if (mAmIChampion) {
                mMyCrown.setVisibility(View.VISIBLE);
                mMyCrown.setOnClickListener(tmpOnClickListener);
            } else {
                mPartnerCrown.setVisibility(View.VISIBLE);
                mPartnerCrown.setOnClickListener(tmpOnClickListener);
            }

            // The right avatar is the current user's big photo, the left the partner's; both
            // requests use this object's hash code as the key.
            NextPhotoManager.getInstance().showImage(
                    this.hashCode(),
                    mRightImg,
                    UserInfoManager.getInstance().getUserInfo().mPhoto_url_big,
                    SCORE_AVA_SIZE_W_H,
                    SCORE_AVA_SIZE_W_H,
                    true,
                    true,
                    null,
                    null
            );

            NextPhotoManager.getInstance().showImage(
                    this.hashCode(),
                    mLeftImg,
                    mSGInfo.getPartnerInfo().mPhoto_url_big,
                    SCORE_AVA_SIZE_W_H,
                    SCORE_AVA_SIZE_W_H,
                    true,
                    true,
                    null,
                    null
            );

            // Runs after the margin changes have been laid out, so getCoords sees the final award
            // offsets.
            mRightImg.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsDead) {
                        RelativeLayout tmpAvatars = (RelativeLayout) mMainView.findViewById(R.id.rlAvatarPair);
                        Coords tmpCoords = getCoords(mMainView.findViewById(mAwardIdMap.get(tmpPos)));
                        // Left of the chosen award in container coordinates, plus half the width
                        // difference, centres the avatar pair over that award; the scroll view is
                        // scrolled to the same offset.
                        int tmpDelta = tmpCoords.mLeft + (int) Math.floor((tmpAwardWidth - tmpAvatars.getMeasuredWidth()) / 2);
                        tmpAvatars.setX(tmpDelta);
                        mMainView.findViewById(R.id.hsvScoreAwards).scrollTo(tmpDelta, 0);

                        //=====NEW PROGRESS
                        View tmpRedProgressBar = (View) mMainView.findViewById(R.id.ivRedProgress);
                        // The red bar spans the whole line plus the visible part, with a height
                        // from calculatePixels(28).
                        FrameLayout.LayoutParams tmpLP = new FrameLayout.LayoutParams(tmpLineLength + tmpVisiblePartOfAwardWidth,
                                GeneralInfo.getInstance().calculatePixels(28)
                        );
                        tmpLP.gravity = Gravity.CENTER_VERTICAL;
                        tmpRedProgressBar.setLayoutParams(tmpLP);

                        // The strip starts one screen width to the right of the scrolled position,
                        // and the animation below moves it to x 0.
                        mCoupleProgress.setX(tmpScreenWidth + tmpDelta);
                        mAwardXPos = (int) Math.floor(tmpAvatars.getMeasuredWidth() / 2) + tmpDelta;

                        mCoupleProgress.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!mIsDead) {
                                    // The duration grows by one second per award reached, e.g.
                                    // position 2 gives 3000 ms. The listener sets mAnimationEnded,
                                    // which ends the polling loop.
                                    AnimationGlobal.animate(mCoupleProgress, ScoreAwardsUI.this,
                                            new IListener() {
                                                @Override
                                                public void onCall(Object... args) {
                                                    if (!mIsDead) {
                                                        mAnimationEnded = true;

                                                        mMainView.setOnTouchListener(new View.OnTouchListener() {
                                                            @Override
                                                            public boolean onTouch(View v, MotionEvent event) {
                                                                return false;
                                                            }
                                                        });
                                                    }
                                                }
                                            }).x(0).setDuration((tmpPos + 1) * 1000).setInterpolator(new DecelerateInterpolator());

                                    //== animation 1st stage
                                    final List<Integer> tmpSet = new ArrayList<>();
                                    // Queue of award positions 0..tmpPos still to be announced;
                                    // they are removed in ascending order.
                                    for (int i = 0; i <= tmpPos; i++) {
                                        tmpSet.add(i);
                                    }

                                    // Alpha is one award plus its gap. Beta is the offset of the
                                    // first award's midpoint. With width 90 and space 187: alpha
                                    // 277, beta 187 + 60 + 138 = 385, len 385 + 2770 = 3155.
                                    final int tmpAlpha = tmpAwardWidth + tmpSpace;
                                    final int tmpBeta = tmpSpace + tmpVisiblePartOfAwardWidth + tmpAlpha / 2;
                                    final int tmpLen = tmpBeta + tmpAlpha * 10;

                                    mCoupleProgress.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!mIsDead && !mAnimationEnded) {
                                                int tmpXt = (int) mCoupleProgress.getTranslationX();

                                                // len - beta (2770 in the example) minus the
                                                // translation is the distance the strip has covered.
                                                // Award p is announced once that reaches
                                                // alpha*(p+1): for p = 0, once the translation is at
                                                // most 2493. At most one award is announced per
                                                // tick.
                                                if ((tmpLen - tmpXt) > tmpBeta && tmpSet.size() > 0) {
                                                    int tmpAwardPos = tmpSet.get(0);
                                                    if ((tmpLen - tmpBeta - tmpXt) >= (tmpAlpha * (tmpAwardPos + 1))) {

                                                        dispatchEvent(ScoreAwardsUI.AWARD_POSITION_CHANGED, tmpAwardPos);

                                                        tmpSet.remove(0);
                                                    }
                                                }

                                                // Progress rises from 0 toward 1 as the translation
                                                // drops from mAwardXPos to 0; e.g. translation 300
                                                // with mAwardXPos 1200 gives 0.75.
                                                if (tmpXt < mAwardXPos) {
                                                    float tmpProgress = 1 - ((float) tmpXt / mAwardXPos);
                                                    dispatchEvent(ScoreAwardsUI.AWARD_PROGRESS, tmpProgress);
                                                }

                                                // Re-posts itself every 30 ms until the animation
                                                // ends or the UI is destroyed.
                                                mCoupleProgress.postDelayed(this, 30);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });

            // Dispatched synchronously at the end of init, before any of the posted runnables
            // above have run.
            dispatchEvent(SCORE_AWARDS_UI_ADDED);
        }
    }

    /**
     * Gives the left edge award half the visible part plus one space as its left margin, and every
     * other award one space. The couple progress bar is sized to the full line width plus the
     * visible part.
     */
    private void initAwardsRow(int space, int visiblePart, int width) {
        if (!mIsDead) {
            ((RelativeLayout.LayoutParams)mMainView.findViewById(R.id.ivAwardLeft).getLayoutParams()).setMargins(visiblePart / 2 + space, 0, 0, 0);

            for (int i = 1; i <= 10; i++) {
                // Ids are looked up by name, so the layout must define ivAward1 through ivAward10
                // under these exact names.
                int tmpId = UI.getUIContext().getResources().getIdentifier("ivAward" + i, "id", UI.getUIContext().getPackageName());
                ((RelativeLayout.LayoutParams)mMainView.findViewById(tmpId).getLayoutParams()).setMargins(space, 0, 0, 0);
            }

            ((RelativeLayout.LayoutParams)mMainView.findViewById(R.id.ivAwardRight).getLayoutParams()).setMargins(space, 0, 0, 0);

            View tmpProgressBar = mMainView.findViewById(R.id.ivCoupleProgressBar);
            RelativeLayout.LayoutParams tmpLP1 = new RelativeLayout.LayoutParams(width + visiblePart, tmpProgressBar.getMeasuredHeight());
            tmpLP1.addRule(RelativeLayout.CENTER_IN_PARENT);

            tmpProgressBar.setLayoutParams(tmpLP1);

            // The couple strip is shown only after the bar's new size has been posted to the
            // queue.
            tmpProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    if(!mIsDead) mCoupleProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     *
     * @param myView - view whose coords are calculated relative to the awards container
     * @return coords of the view, or null if this UI is already destroyed
     */
    private Coords getCoords(View myView) {
        // Sums getLeft and getTop up the parent chain until the parent is rlAwardsContainer, so
        // the result is relative to that container.
        Coords tmpCoords = null;

        if (!mIsDead) {
            if (((View) myView.getParent()).getId() == R.id.rlAwardsContainer) {
                tmpCoords = new Coords();

                tmpCoords.mLeft = myView.getLeft();
                tmpCoords.mTop = myView.getTop();
            } else {
                tmpCoords = getCoords((View) myView.getParent());
                tmpCoords.mLeft += myView.getLeft();
                tmpCoords.mTop += myView.getTop();
            }
        }

        return tmpCoords;
    }

    @Override
    public void stopAndDestruct() {
        if(!mIsDead) {
            // Set first, so pending posted runnables and the polling loop see it and return
            // without touching the fields nulled below.
            mIsDead = true;

            mAmIChampion = false;
            mAnimationEnded = false;

            mSGInfo = null;

            if (mMyCrown != null) {
                mMyCrown.setOnClickListener(null);
                mMyCrown = null;
            }

            if (mPartnerCrown != null) {
                mPartnerCrown.setOnClickListener(null);
                mPartnerCrown = null;
            }

            mRightImg = null;
            mLeftImg = null;
            mCoupleProgress = null;
            mAwardXPos = 0;

            if (mAwardIdMap != null) {
                mAwardIdMap.clear();
                mAwardIdMap = null;
            }

            super.stopAndDestruct();
        }
    }
}
