/*
 * Keeps the player's life count and drives a LiveBarUI, which it creates and hands to the game
 * manager as the bottom view through getUI. When the bar reports LIVES_BAR_ADDED, it fills the
 * avatars with the partner info from the parent manager. sumLives, addLife and removeLife change
 * the count, while setLives only redraws icons. The coordinate getters pass straight through to
 * the bar.
 */
package p4t.smdg.modules.super_game.lives_bar;

import java.util.List;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.modules.super_game.SuperGameManager;
import p4t.smdg.modules.super_game.ViewSize;
import p4t.smdg.modules.super_game.level2.Coords;

public class LivesBarModel implements IDestructible, ICanBeDisplayed {

    private LiveBarUI        mLiveBarUI = null;
    private SuperGameManager mParentManager = null;

    private int mLives = 0;

    private boolean mIsDead = false;

    public LivesBarModel(SuperGameManager superGameManager) {
        if (!mIsDead) {
            mParentManager = superGameManager;
            initBar();
        }
    }

    private void initBar() {
        if (!mIsDead) {
            mLiveBarUI = new LiveBarUI();

            mParentManager.getGameManager().changeBottomView(this);

            mLiveBarUI.addEvent(LiveBarUI.LIVES_BAR_ADDED, new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if (!mIsDead) {
                        mLiveBarUI.initAvatars(mParentManager.getSGInfo().getPartnerInfo());
                    }
                }
            });
        }
    }

    @Override
    public ObjectUI getUI() {
        return mLiveBarUI;
    }

    /**
     * Adds a signed delta and clamps at zero without touching the icons. With 1 life, sumLives(-3)
     * gives -2, which is stored as 0.
     */
    public void sumLives(int lives) {
        if (!mIsDead) {
            mLives += lives;

            if (mLives < 0) {
                mLives = 0;
            }
        }
    }

    public int getLives() {
        return mLives;
    }

    public void setLives(int lives) {
        if (!mIsDead) {
            mLiveBarUI.setLives(lives);
        }
    }

    /**
     * Increments first, so the new count is the slot shown: 2 lives become 3 and ivLives_3
     * appears.
     */
    public void addLife() {
        if (!mIsDead) {
            ++ mLives;
            mLiveBarUI.addLife(mLives);
        }
    }

    /**
     * The post-decrement passes the old count as the slot to fade. With 3 lives, slot 3 fades and
     * the count drops to 2 at once, before the animation ends.
     */
    public void removeLife(IListener listener) {
        if (!mIsDead) {
            mLiveBarUI.removeLife(mLives --, listener);
        }
    }

    /**
     * The partner sits on the right of the bar and the user on the left, matching initAvatars.
     */
    public Coords getPlayerAvaCoords() {
        return mIsDead ? null : mLiveBarUI.getRightPlayerCoords();
    }

    public List<Coords> getLivesCoords() {
        return mIsDead ? null : mLiveBarUI.getLivesCoords();
    }

    public ViewSize getLiveSize() {
        return mIsDead ? null : mLiveBarUI.getLiveSize();
    }

    public Coords getMyAvaCoords() {
        return mIsDead ? null : mLiveBarUI.getLeftPlayerCoords();
    }

    /**
     * Unsubscribes from the bar before destroying it, then resets the count and drops the parent
     * reference.
     */
    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;

            if (mLiveBarUI != null) {
                mLiveBarUI.removeEvent(LiveBarUI.LIVES_BAR_ADDED);
                mLiveBarUI.stopAndDestruct();
                mLiveBarUI = null;
            }

            mLives = 0;
            mParentManager = null;
        }
    }

}
