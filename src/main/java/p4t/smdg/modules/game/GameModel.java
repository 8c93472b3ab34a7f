/*
 * Runs the main game view for a GameManager. After construction, init creates the
 * GameCentralViewUI, hooks its CENTRAL_VIEW_ADDED event and gives the view to the parent's central
 * slot. When the view is added, the model builds the CardManager on it and forwards like and next
 * clicks to it. It also mirrors the card manager's button enable and disable events back onto the
 * view, puts a PopupModel in the bottom slot and then dispatches GAME_MODEL_ON_INIT. The inherited
 * mIsDead flag makes every step a no-op after stopAndDestruct.
 */
package p4t.smdg.modules.game;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.game.main_view.GameCentralViewUI;
import p4t.smdg.modules.game.main_view.cards.CardManager;
import p4t.smdg.modules.game.main_view.cards.assets.HeartState;
import p4t.smdg.modules.game.main_view.popup.PopupModel;
import p4t.smdg.modules.question.QuestionInputManager;
import p4t.smdg.modules.update.UpdateManager;

public class GameModel extends EventDispatcher {
    public static final String
            GAME_MODEL_ON_INIT = "GAME_MODEL_ON_INIT";

    private GameCentralViewUI       mGameCentralViewUI  = null;
    private CardManager             mCardManager        = null;
    private GameManager             mParentManager = null;
    private PopupModel              mPopupModel = null;

    public GameModel(GameManager parentManager) {
        if(mIsDead) return;
        mParentManager = parentManager;
    }

    public void init() {
        if(mIsDead) return;
        mGameCentralViewUI = new GameCentralViewUI();

        // Events are hooked before the view is handed over, so CENTRAL_VIEW_ADDED is heard even if
        // it fires during changeCentralView.
        addEvents();

        mParentManager.changeCentralView(mGameCentralViewUI);
    }

    private void addEvents() {
        if(mIsDead) return;
        mGameCentralViewUI.addEvent("CENTRAL_VIEW_ADDED", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if(mIsDead) return;
                // The card manager is created before the click listeners below, so mCardManager is
                // already set when a like or next click is forwarded.
                initCardManager();

                // if user didnt write his question, when show him popup

                if(   UserInfoManager.getInstance().getUserInfo().mGender == 1
                   && Strings.nullOrZeroLen(UserInfoManager.getInstance().getUserInfo().mQuestion)) {
                    QuestionInputManager.show();
                }

                mGameCentralViewUI.addEvent("LIKE_CLICKED", new IEventsListener() {
                    @Override
                    public void invoke(Object... obj) {
                        if(mIsDead) return;
                        mCardManager.likeClick();
                    }
                });

                mGameCentralViewUI.addEvent("NEXT_CLICKED", new IEventsListener() {
                    @Override
                    public void invoke(Object... obj) {
                        if(mIsDead) return;
                        mCardManager.nextClick();
                    }
                });

                mPopupModel = new PopupModel();
                mParentManager.changeBottomView(mPopupModel);
                // This is dispatched only after the bottom popup is in place; GameManager reacts
                // to it by creating the SuperGameManager.
                dispatchEvent(GAME_MODEL_ON_INIT);
                UpdateManager.showUpdate();
            }
        });
    }

    /**
     * Called from the CENTRAL_VIEW_ADDED handler; the card manager is built on the central view's
     * underlying view.
     */
    public void initCardManager() {
        if(mIsDead) return;
        mCardManager = new CardManager(mGameCentralViewUI.getView());

        // Both button listeners are attached before fastCardsShowNext, so a button event raised
        // while the first card is shown still reaches the view.
        mCardManager.addEvent("ENABLE_BUTTONS", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if(mIsDead) return;
                mGameCentralViewUI.enableButtons();
            }
        });

        mCardManager.addEvent("DISABLE_BUTTONS", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if(mIsDead) return;
                mGameCentralViewUI.disableButtons();
            }
        });

        mCardManager.fastCardsShowNext();
    }

    public CardManager getCardManager() { return mCardManager; }

    public void changeMyCardHeartColor(HeartState heartState) {
        if(mIsDead) return;
        mGameCentralViewUI.changeMyCardHeartColor(heartState);
    }

    @Override
    public void stopAndDestruct() {
        if(mIsDead) return;
        mIsDead = true;

        // Each child's listeners are removed before the child is destroyed, and the parent
        // reference is dropped, so nothing routes back here after teardown.
        if(mCardManager != null) {
            mCardManager.removeEvent("ENABLE_BUTTONS");
            mCardManager.removeEvent("DISABLE_BUTTONS");
            mCardManager.stopAndDestruct();
            mCardManager = null;
        }

        if(mGameCentralViewUI != null) {
            mGameCentralViewUI.removeEvent("CENTRAL_VIEW_ADDED");
            mGameCentralViewUI.removeEvent("LIKE_CLICKED");
            mGameCentralViewUI.removeEvent("NEXT_CLICKED");
            mGameCentralViewUI.stopAndDestruct();
            mGameCentralViewUI = null;
        }

        mParentManager = null;

        if(mPopupModel != null) {
            mPopupModel.stopAndDestruct();
            mPopupModel = null;
        }

        super.stopAndDestruct();
    }
}
