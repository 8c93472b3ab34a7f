/*
 * Lays out the game screen from the m_game_space layout, with a toolbar slot, a central slot, a
 * bottom slot and a scrollable area for animation layers. The toolbar is created only once the UI
 * reports ON_ADDED_TO_STAGE. GAME_ZONES_ADDED is then dispatched so the owner can fill the other
 * slots.
 */
package p4t.smdg.modules.game;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.modules.game.game_toolbar.GameToolbarUI;

public class GameZonesUI extends ObjectUI {
    public static final String
            GAME_ZONES_ADDED            = "GAME_ZONES_ADDED";

    private GameToolbarUI   mGameToolbarUI  = null;
    private ICanBeDisplayed mCurrentView    = null;

    public GameZonesUI() {
        super(R.layout.m_game_space);
        if(mIsDead) return;
        addEvent(ON_ADDED_TO_STAGE, new IEventsListener() {
            @Override public void invoke(Object... objects) {
                if(mIsDead) return;
                onAddedToStage();
            }
        });
    }

    public void onAddedToStage() {
        if(mIsDead) return;
        mGameToolbarUI = new GameToolbarUI();
        // The toolbar is placed before GAME_ZONES_ADDED is dispatched, so getGameToolBarUI returns
        // it to any listener of that event.
        replaceElementInObjectUI(R.id.rlGameBar, mGameToolbarUI);
        dispatchEvent(GAME_ZONES_ADDED);
    }


    public void changeCentralView(ObjectUI target) {
        if(mIsDead) return;
        replaceElementInObjectUI(R.id.llLevel, target);
    }

    public void changeBottomView(ObjectUI target) {
        if(mIsDead) return;
        replaceElementInObjectUI(R.id.llBottomBar, target);
    }

    public GameToolbarUI getGameToolBarUI() { return mIsDead ? null : mGameToolbarUI; }


    // Fragments
    public void addAnimationLayer(ObjectUI layer)   {
        if(mIsDead) return;
        addNestedObjectUI(R.id.rlDirectChildOfScrollablePlace, layer);
    }

    public void removeFragment(ObjectUI layer) {
        if(mIsDead) return;
        removeNestedObjectUI(layer);
    }

    public void removeGameToolbar() {
        if(mIsDead) return;
        // The reference is kept, so stopAndDestruct still destroys the toolbar after it has been
        // removed from the layout.
        removeNestedObjectUI(mGameToolbarUI);
    }

    @Override
    public void stopAndDestruct() {
        if(mIsDead) return;
        mIsDead = true;

        if(mGameToolbarUI != null) {
            mGameToolbarUI.stopAndDestruct();
            mGameToolbarUI = null;
        }

        mCurrentView = null;

        super.stopAndDestruct();
    }
}
