/*
 * Owns a ScoreAwardsUI built from the game info and the champion flag, and relays that UI's events
 * as its own. The added, position-changed and progress events are re-dispatched under the same
 * names, the last two carrying only their first argument, so callers subscribe to the model rather
 * than to the UI. The dead flag checked here is inherited and gates both setup and relaying.
 * stopAndDestruct destroys the UI before the base teardown.
 */
package p4t.smdg.modules.super_game.score_new;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.modules.super_game.SGInfo;

/**
 * Модель описывающая награды
 */
public class ScoreAwardsModel extends EventDispatcher implements ICanBeDisplayed {

    protected static final String AWARD_POSITION_CHANGED = "AWARD_POSITION_CHANGED";
    protected static final String AWARD_PROGRESS         = "AWARD_PROGRESS";
    public static final String SCORE_AWARDS_UI_ADDED  = "SCORE_AWARDS_UI_ADDED";

    private ScoreAwardsUI mScoreAwardsUI;

    private SGInfo mSGInfo = null;

    private boolean mAmIChampion = false;

    /**
     * Protected, so the model is built from this package or from a subclass. The UI is created
     * right away.
     */
    protected ScoreAwardsModel(SGInfo sgInfo, boolean amIChampion) {
        mSGInfo = sgInfo;
        mAmIChampion = amIChampion;

        initUI();
    }

    private void initUI() {
        if (!mIsDead) {
            mScoreAwardsUI = new ScoreAwardsUI(mSGInfo, mAmIChampion);
            mScoreAwardsUI.addEvent(SCORE_AWARDS_UI_ADDED, new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if (!mIsDead) {
                        dispatchEvent(SCORE_AWARDS_UI_ADDED);
                    }
                }
            });

            mScoreAwardsUI.addEvent(AWARD_POSITION_CHANGED, new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if (!mIsDead) {
                        // Only args[0] is forwarded, so the UI must send at least one argument
                        // with this event; the same holds for AWARD_PROGRESS.
                        dispatchEvent(AWARD_POSITION_CHANGED, args[0]);
                    }
                }
            });

            mScoreAwardsUI.addEvent(AWARD_PROGRESS, new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if (!mIsDead) {
                        dispatchEvent(AWARD_PROGRESS, args[0]);
                    }
                }
            });
        }
    }

    @Override
    public ObjectUI getUI() {
        return mScoreAwardsUI;
    }

    /**
     * Sets the flag first so relays that race the teardown do nothing, then clears state and
     * destroys the UI before the EventDispatcher teardown.
     */
    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;
            mAmIChampion = false;
            mSGInfo = null;

            if (mScoreAwardsUI != null) {
                mScoreAwardsUI.stopAndDestruct();
                mScoreAwardsUI = null;
            }

            super.stopAndDestruct();
        }
    }
}
