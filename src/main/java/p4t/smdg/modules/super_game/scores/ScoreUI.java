/*
 * Shows the end-of-game score screen from the m_score layout. The constructor only stores the
 * values it is given. The views are looked up and filled in onAddedToStage, which runs when
 * ON_ADDED_TO_STAGE fires, so mMainView must be ready by then. A crown marks the champion's side
 * and shows two long toasts when tapped, and the two photos are loaded into the side images. The
 * button dispatches BE_CLOSED_CLICKED for the owner to handle, and stopAndDestruct drops the
 * stored values and click listeners once.
 */
package p4t.smdg.modules.super_game.scores;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.super_game.SGInfo;

public class ScoreUI extends ObjectUI {
    /* PRIVATE PROPERTIES */
    private SGInfo mSGInfo = null;
    private String mTitle = null;
    private String mMessage = null;
    private String mTotalScore = null;
    private boolean mAmIChampion = false;
    private ImageView mMyCrown = null;
    private ImageView mPartnerCrown = null;

    private Button mBeCloser = null;
    private ImageView mRightImg = null;
    private ImageView mLeftImg = null;

    /* PUBLIC STATIC CONST */
    public static final String BE_CLOSED_CLICKED = "BE_CLOSED_CLICKED";

    /**
     * The arguments are only stored here; nothing reads them until onAddedToStage.
     */
    public ScoreUI(SGInfo sgInfo, boolean amIChampion, String totalScore, String title, String message) {
        super(R.layout.m_score);

        this.mSGInfo = sgInfo;
        this.mAmIChampion = amIChampion;
        this.mTotalScore = totalScore;
        this.mTitle = title;
        this.mMessage = message;

        // Setup is deferred because findViewById needs the inflated view on stage, and the mIsDead
        // check skips it if the UI was already destroyed.
        this.addEvent(ON_ADDED_TO_STAGE, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if (!mIsDead) {
                    onAddedToStage();
                }
            }
        });
    }

    public void onAddedToStage() {
        TextView tmpGameResultsTitle = (TextView) this.mMainView.findViewById(R.id.txtGameResultsTitle);
        tmpGameResultsTitle.setTypeface(SMFonts.get("fonts/otrada.otf"));

        TextView tmpGameResultsDesc = (TextView) this.mMainView.findViewById(R.id.txtGameResultsDesc);
        tmpGameResultsDesc.setTypeface(SMFonts.get("fonts/otrada.otf"));

        TextView tmpScoreTotal = (TextView) this.mMainView.findViewById(R.id.txtTotalScoreMultiplier);

        this.mBeCloser = (Button) this.mMainView.findViewById(R.id.btnBeCloser);
        this.mBeCloser.setTypeface(SMFonts.get("fonts/otrada.otf"));

        this.mLeftImg = (ImageView) this.mMainView.findViewById(R.id.ivLeftImage);
        this.mRightImg = (ImageView) this.mMainView.findViewById(R.id.ivRightImage);

        this.mMyCrown = (ImageView) this.mMainView.findViewById(R.id.ivMyCrown);
        this.mPartnerCrown = (ImageView) this.mMainView.findViewById(R.id.ivPartnerCrown);
        // One listener serves both crowns, since only one of them is made visible and clickable.
        View.OnClickListener tmpOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsDead) {
                    // Two toasts are shown back to back, so the second waits behind the first, and
                    // both are pinned to the top centre.
                    Toast tmpTooltip = Toast.makeText(mContext, mContext.getString(R.string.leader_of_pair), Toast.LENGTH_LONG);
                    tmpTooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    tmpTooltip.show();
                    tmpTooltip = Toast.makeText(mContext, mContext.getString(R.string.leader_of_pair_desc), Toast.LENGTH_LONG);
                    tmpTooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    tmpTooltip.show();
                }
            }
        };
        // Example: amIChampion true shows mMyCrown, and false shows mPartnerCrown; the other crown
        // keeps whatever visibility the layout gives it.
        if (this.mAmIChampion) {
            this.mMyCrown.setVisibility(View.VISIBLE);
            this.mMyCrown.setOnClickListener(tmpOnClickListener);
        } else {
            this.mPartnerCrown.setVisibility(View.VISIBLE);
            this.mPartnerCrown.setOnClickListener(tmpOnClickListener);
        }
        /* LOADING BITMAPS */
        UI.loadBitmapToImageView(hashCode(), this.mRightImg, UserInfoManager.getInstance().getUserInfo().mPhoto_url_big, true);
        UI.loadBitmapToImageView(hashCode(), this.mLeftImg, this.mSGInfo.getPartnerInfo().mPhoto_url_big);
        /* SET TEXT */
        tmpScoreTotal.setText(this.mTotalScore);
        this.mBeCloser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsDead) {
                    /* DISPATCH EVENT, CREATE CHAT */
                    dispatchEvent(BE_CLOSED_CLICKED);
                }
            }
        });
        tmpGameResultsTitle.setText(this.mTitle);
        tmpGameResultsDesc.setText(this.mMessage);
    }

    @Override
    public void stopAndDestruct() {
        if (!this.mIsDead) {
            this.mIsDead = true;
            // Only the first call does any work: values, views and listeners are cleared before
            // ObjectUI's own teardown runs last.
            this.mAmIChampion = false;
            this.mMessage = null;
            this.mSGInfo = null;
            this.mTitle = null;
            this.mTotalScore = null;
            if (this.mMyCrown != null) {
                this.mMyCrown.setOnClickListener(null);
                this.mMyCrown = null;
            }
            if (this.mPartnerCrown != null) {
                this.mPartnerCrown.setOnClickListener(null);
                this.mPartnerCrown = null;
            }
            if (this.mBeCloser != null) {
                this.mBeCloser.setOnClickListener(null);
                this.mBeCloser = null;
            }
            this.mRightImg = null;
            this.mLeftImg = null;
            super.stopAndDestruct();
        }
    }
}
