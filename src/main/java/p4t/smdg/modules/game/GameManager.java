/*
 * Builds and owns the game screen: the constructor creates a GameZonesUI and hands this manager to
 * the parent UserSpaceManager as its main view. Once the zones report GAME_ZONES_ADDED, a
 * GameModel is created and initialised. When that model dispatches GAME_MODEL_ON_INIT, a
 * SuperGameManager is created, so the three come up in that order. The model fills the central and
 * bottom slots through changeCentralView and changeBottomView. The shared mIsDead flag turns every
 * method into a no-op, or a null result, once stopAndDestruct has run.
 */
package p4t.smdg.modules.game;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.ICanHelpToLikes;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.modules.game.game_toolbar.GameToolbarUI;
import p4t.smdg.modules.game.main_view.cards.CardManager;
import p4t.smdg.modules.game.main_view.cards.assets.HeartState;
import p4t.smdg.modules.super_game.SuperGameManager;
import p4t.smdg.modules.user_space.UserSpaceManager;

public class GameManager extends EventDispatcher implements IDestructible, ICanBeDisplayed, ICanHelpToLikes {
    public static final String
        ON_GAME_RELOADED            = "ON_GAME_RELOADED";

    private GameZonesUI         mGameZonesUI            = null;
    private UserSpaceManager    mParentManager          = null;
    private GameModel           mGameModel              = null;
    private SuperGameManager    mSuperGameManager       = null;

    private ICanBeDisplayed     mCurrentView            = null;
    ICanBeDisplayed             mCurrentBottomView      = null;


    private boolean             mIsDead = false;


    public GameManager(UserSpaceManager par) {
        if(mIsDead) return;
        mParentManager = par;
        mGameZonesUI   = new GameZonesUI();

        // The listener is registered before changeMainView, so the event is still heard if the
        // zones are added during that call.
        mGameZonesUI.addEvent(GameZonesUI.GAME_ZONES_ADDED, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if(mIsDead) return;
                initGameModel();
            }
        });

        mParentManager.changeMainView(this);
    }

    public UserSpaceManager getUserSpaceManager() { return mParentManager; }

    /**
     * Targets must be IDestructible because the manager later ends them by casting and calling
     * stopAndDestruct, both here on replacement and in its own teardown. A non-destructible target
     * is rejected with a warning, and the current view stays in place.
     */
    public void changeCentralView(ICanBeDisplayed target) {
        if(mIsDead) return;
        if(!(target instanceof IDestructible)) {
            GeneralInfo.getInstance().sendWarning(new Exception("changeMainView: TARGET IS NOT IDestructible"), true);
            return;
        }

        // The old view is destroyed before the new one is installed, so only one central view is
        // alive at a time.
        if(mCurrentView != null && mCurrentView instanceof  IDestructible) ((IDestructible) mCurrentView).stopAndDestruct();
        mCurrentView = target;
        mGameZonesUI.changeCentralView(target.getUI());
    }

    public void changeBottomView(ICanBeDisplayed target) {
        if(mIsDead) return;
        if(!(target instanceof IDestructible)) {
            GeneralInfo.getInstance().sendWarning(new Exception("changeMainView: TARGET IS NOT IDestructible"), true);
            return;
        }

        if(mCurrentBottomView != null && mCurrentBottomView instanceof IDestructible) ((IDestructible) mCurrentBottomView).stopAndDestruct();
        mCurrentBottomView = target;
        mGameZonesUI.changeBottomView(target.getUI());
    }

    public void initGameModel() {
        if(mIsDead) return;
        mGameModel = new GameModel(this);
        mGameModel.addEvent(GameModel.GAME_MODEL_ON_INIT, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if(mIsDead) return;
                mSuperGameManager = new SuperGameManager(GameManager.this);
            }
        });
        mGameModel.init();
    }

    /**
     * mGameModel is null until initGameModel has run, so this must be called only after the zones
     * have been added.
     */
    public CardManager getCardManager()         { return mIsDead ? null : mGameModel.getCardManager(); }
    public void confirmClose(final IListener l) {

        // When a super game is running, it is exited first and l runs from the exit callback;
        // otherwise l runs immediately.
        if(mSuperGameManager != null && mSuperGameManager.isSGStarted())
            mSuperGameManager.exitGame(new IListener() { @Override public void onCall(Object... o) { l.onCall();} });
        else
            l.onCall();
    }

    public GameToolbarUI getGameToolBarUI()    { return mIsDead ? null : mGameZonesUI.getGameToolBarUI(); }
    public void changeMyCardHeartColor(HeartState s) {
        if(mIsDead) return;
        mGameModel.changeMyCardHeartColor(s);
    }

    public void addAnimationLayer(ObjectUI layer) {
        if(mIsDead) return;
        mGameZonesUI.addAnimationLayer(layer);
    }

    public void removeAnimation(ObjectUI layer) {
        if(mIsDead) return;
        mGameZonesUI.removeFragment(layer);
    }

    public void removeGameToolbar() {
        if(mIsDead) return;
        mGameZonesUI.removeGameToolbar();
    }

    public void onGameReloaded() {
        if(mIsDead) return;
        dispatchEvent(ON_GAME_RELOADED);
    }

    @Override
    public ObjectUI getUI() { return mGameZonesUI; }

    @Override
    public boolean canShowLike() {
        // Likes are allowed while no super game exists or while it has not started, and never
        // after teardown.
        return !mIsDead && (mSuperGameManager == null || !mSuperGameManager.isSGStarted());
    }

    @Override
    public void stopAndDestruct() {
        if(mIsDead) return;
        Out._l("sm_sd :: GameManager :: stopAndDestruct ");
        // The flag is set first, so any listener fired during teardown returns early instead of
        // touching half-destroyed members.
        mIsDead = true;

        if(mGameModel != null) {
            // Each listener is removed before its child is destroyed, so late events from that
            // child no longer reach this manager.
            mGameModel.removeEvent(GameModel.GAME_MODEL_ON_INIT);
            mGameModel.stopAndDestruct();
            mGameModel = null;
        }

        if(mGameZonesUI != null) {
            mGameZonesUI.removeEvent(GameZonesUI.GAME_ZONES_ADDED);
            mGameZonesUI.stopAndDestruct();
            mGameZonesUI = null;
        }

        mParentManager = null;

        if(mSuperGameManager != null) {
            mSuperGameManager.stopAndDestruct();
            mSuperGameManager = null;
        }

        // The casts hold because both change methods accept only IDestructible targets.
        if(mCurrentBottomView != null) {
            ((IDestructible)mCurrentBottomView).stopAndDestruct();
            mCurrentBottomView = null;
        }

        if(mCurrentView != null) {
            ((IDestructible)mCurrentView).stopAndDestruct();
            mCurrentView = null;
        }

        super.stopAndDestruct();
    }
}
