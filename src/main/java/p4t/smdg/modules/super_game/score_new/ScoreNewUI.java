/*
 * Displays the score result screen: title, description, running score and a close button. When
 * added to stage it binds its views and applies fonts, then dispatches SCORE_UI_ADDED, so
 * listeners run after the views exist. The owner drives it through changeDescription and
 * setScoreProgress, and hears BE_CLOSED_CLICKED.
 */
package p4t.smdg.modules.super_game.score_new;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;

public class ScoreNewUI extends ObjectUI {
    public static final String SCORE_UI_ADDED = "SCORE_UI_ADDED";
    public static final String BE_CLOSED_CLICKED = "BE_CLOSED_CLICKED";

    private Button mBeCloser = null;
    private TextView mGameResultsTitle;
    private TextView mGameResultsDesc;
    private TextView mScoreTotal;

    /**
     * Ensures the title switches to the congratulations text at most once.
     */
    private boolean isNotTitleChanged = true;



    public ScoreNewUI() {
        super(R.layout.m_score_new);

        addEvent(ON_ADDED_TO_STAGE, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if(!mIsDead) {
                    onAddedToStage();
                    dispatchEvent(SCORE_UI_ADDED);
                }
            }
        });
    }

    public void onAddedToStage() {
        mGameResultsTitle = (TextView) mMainView.findViewById(R.id.txtGameResultsTitle);
        mGameResultsTitle.setTypeface(SMFonts.get("fonts/otrada.otf"));

        mGameResultsDesc = (TextView) mMainView.findViewById(R.id.txtGameResultsDesc);
        mGameResultsDesc.setTypeface(SMFonts.get("fonts/otrada.otf"));

        mScoreTotal = (TextView) mMainView.findViewById(R.id.txtTotalScoreMultiplier);

        mBeCloser = (Button) mMainView.findViewById(R.id.btnBeCloser);
        mBeCloser.setTypeface(SMFonts.get("fonts/otrada.otf"));

        // The score starts at "0" and is raised later through setScoreProgress.
        mScoreTotal.setText("0");

        mBeCloser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsDead) {
                    dispatchEvent(BE_CLOSED_CLICKED);
                }
            }
        });


        mScoreTotal.post(new Runnable() {
            @Override
            public void run() {
                Out._l("sm_txt :: ScoreNewUI ::  = " + mScoreTotal.getLayoutParams().height);
                Out._l("sm_txt :: ScoreNewUI ::  = " + mScoreTotal.getMeasuredHeight());
                Out._l("sm_txt :: ScoreNewUI ::  = " + mScoreTotal.getHeight());
            }
        });
    }

    /**
     * The title changes only on the first call with a position above 0. The description is rebuilt
     * on every call from pair_desc_new at tmpPos, so tmpPos must index that array. Both updates
     * are posted and skipped if the UI dies first.
     */
    public void changeDescription(int tmpPos) {
        if (!mIsDead) {
            if (isNotTitleChanged && tmpPos > 0) {
                isNotTitleChanged = false;
                mGameResultsTitle.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mIsDead)
                            mGameResultsTitle.setText(UI.getLangString(R.string.congratulations));
                    }
                });
            }

            mGameResultsDesc.post(new Runnable() {
                @Override
                public void run() {
                    if (!mIsDead)
                        mGameResultsDesc.setText("Ваша пара - "
                                + UI.getUIContext().getResources().getStringArray(R.array.pair_desc_new)[tmpPos]);
                }
            });
        }
    }

    /**
     * Has no mIsDead check and needs onAddedToStage to have bound mScoreTotal; its caller guards
     * on its own mIsDead.
     */
    public void setScoreProgress(String score) {
        mScoreTotal.setText(score);
    }

    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;

            if (mBeCloser != null) {
                // Clearing the listener stops a late click from dispatching BE_CLOSED_CLICKED
                // after teardown.
                mBeCloser.setOnClickListener(null);
                mBeCloser = null;
            }
            super.stopAndDestruct();
        }
    }
}
