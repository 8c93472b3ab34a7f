/*
 * Builds the score screen and wires it to the awards widget. It creates ScoreNewUI; when that
 * reports SCORE_UI_ADDED, it creates ScoreAwardsModel, nests its UI into flScoreAwardsPlace, and
 * feeds award position and progress events into the score UI's description and score text. The
 * close button opens chat with the partner and destroys this model.
 */
package p4t.smdg.modules.super_game.score_new;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.modules.communicator.chat.ChatManager;
import p4t.smdg.modules.super_game.SGInfo;

public class ScoreModelNew extends EventDispatcher implements ICanBeDisplayed {
    private ScoreNewUI mScoreNewUI = null;
    /**
     * Final score shown once progress reaches 1; intermediate values are scaled from it.
     */
    private int mTotalScore = 0;
    private UserInfo mPartnerInfo = null;
    private ScoreAwardsModel mScoreAwardsModel = null;

    public ScoreModelNew(final SGInfo mine, final boolean amIChampion, int totalScore) {

        mTotalScore = totalScore;
        initScoreUI(mine, amIChampion);
    }

    private void initScoreUI(final SGInfo mine, final boolean amIChampion) {
        if (!mIsDead) {
            mPartnerInfo = mine.getPartnerInfo();
            mScoreNewUI = new ScoreNewUI();

            mScoreNewUI.addEvent(ScoreNewUI.SCORE_UI_ADDED, new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    if (!mIsDead) {
                        // The listener removes itself, so the awards model is created and nested
                        // only once.
                        mScoreNewUI.removeEvent(ScoreNewUI.SCORE_UI_ADDED, this);
                        mScoreAwardsModel = new ScoreAwardsModel(mine, amIChampion);
                        mScoreAwardsModel.addEvent(ScoreAwardsUI.AWARD_POSITION_CHANGED, new IEventsListener() {
                            @Override
                            public void invoke(Object... obj) {
                                if (!mIsDead)
                                    mScoreNewUI.changeDescription((int) obj[0]);
                            }
                        });

                        mScoreAwardsModel.addEvent(ScoreAwardsUI.AWARD_PROGRESS, new IEventsListener() {
                            @Override
                            public void invoke(Object... obj) {
                                if (!mIsDead) {
                                    float tmpProgress = (float) obj[0];
                                    mScoreNewUI.setScoreProgress(
                                            String.valueOf((int) Math.floor(mTotalScore * tmpProgress))
                                    );
                                }
                            }
                        });

                        mScoreNewUI.addNestedObjectUI(R.id.flScoreAwardsPlace, mScoreAwardsModel.getUI());
                    }
                }
            });

            addEvents();
        }
    }


    @Override
    public ObjectUI getUI() {
        return mScoreNewUI;
    }

    private void addEvents() {
        if(!mIsDead) {
            mScoreNewUI.addEvent(ScoreNewUI.BE_CLOSED_CLICKED, new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    if(!mIsDead) {
                        // The partner info is read before stopAndDestruct clears it.
                        ChatManager.showChat(mPartnerInfo, ScoreModelNew.class);
                        stopAndDestruct();
                    }
                }
            });
        }
    }

    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            // Marking dead first makes the listeners above ignore events that arrive during
            // teardown.
            mIsDead = true;
            mPartnerInfo = null;

            if (mScoreNewUI != null) {
                mScoreNewUI.removeEvent(ScoreNewUI.BE_CLOSED_CLICKED);
                mScoreNewUI.stopAndDestruct();
                mScoreNewUI = null;
            }

            if (mScoreAwardsModel != null) {
                mScoreAwardsModel.stopAndDestruct();
                mScoreAwardsModel = null;
            }

            super.stopAndDestruct();
        }
    }
}
