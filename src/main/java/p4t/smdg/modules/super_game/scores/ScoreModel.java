/*
 * Wraps a ScoreUI that is built from the game info, the champion flag, the score and the texts,
 * and is what gets displayed through getUI. It listens for the UI's BE_CLOSED_CLICKED event. It
 * answers it by opening chat with the partner taken from the SGInfo, then tearing down itself and
 * the UI.
 */
package p4t.smdg.modules.super_game.scores;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.modules.communicator.chat.ChatManager;
import p4t.smdg.modules.super_game.SGInfo;

public class ScoreModel extends EventDispatcher implements ICanBeDisplayed {

    private ScoreUI mScoreUI = null;
    private UserInfo mPartnerInfo = null;

    public ScoreModel(SGInfo sgInfo, boolean amIChampion, String totalScore, String title, String message) {
        super();
        this.initScoreUI(sgInfo, amIChampion, totalScore, title, message);
    }

    private void initScoreUI(SGInfo sgInfo, boolean amIChampion, String totalScore, String title, String message) {
        if (!this.mIsDead) {
            // The partner is cached here because the click handler runs later and reads only this
            // field; stopAndDestruct clears it.
            this.mPartnerInfo = sgInfo.getPartnerInfo();
            this.mScoreUI = new ScoreUI(sgInfo, amIChampion, totalScore, title, message);
            this.addEvents();
        }
    }

    @Override
    public ObjectUI getUI() {
        return this.mScoreUI;
    }

    private void addEvents() {
        if (!this.mIsDead) {
            this.mScoreUI.addEvent(ScoreUI.BE_CLOSED_CLICKED, new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    if (!mIsDead) {
                        // Chat opens before stopAndDestruct because that call nulls mPartnerInfo.
                        ChatManager.showChat(mPartnerInfo, ScoreModel.class);
                        ScoreModel.this.stopAndDestruct();
                    }
                }
            });
        }
    }


    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            this.mIsDead = true;
            this.mPartnerInfo = null;
            if (this.mScoreUI != null) {
                // The handler is unhooked before the UI is destroyed, and the mIsDead check inside
                // the handler also guards any late call.
                this.mScoreUI.removeEvent(ScoreUI.BE_CLOSED_CLICKED);
                this.mScoreUI.stopAndDestruct();
                this.mScoreUI = null;
            }
            super.stopAndDestruct();
        }
    }
}
