package p4t.smdg.modules.user_space;

import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.helpers.MainViewManager;
import p4t.smdg.modules.game.GameManager;
import p4t.smdg.modules.incoming_like.IncomingLikeModel;
import p4t.smdg.modules.messages.MessagesListModel;
import p4t.smdg.modules.preintro.LoadingManager;

/**
 * Hub after login. It shows the user space as the main layout and swaps the view in its main place
 * (game, messages list, chat, incoming like). The live instance is reachable through getManager.
 */
public class UserSpaceManager implements IDestructible {
    private static UserSpaceManager mInstance = null;

    private UserSpaceModel mUserSpaceModel = null;
    private boolean mIsDead = false;

    /**
     * The view in the main place. UserSpaceModel reads it directly.
     */
    public ICanBeDisplayed mCurrentView = null;

    public UserSpaceManager() {
        mInstance = this;
    }

    /**
     * Returns null once the manager is destroyed.
     */
    public static UserSpaceManager getManager() {
        return mInstance;
    }

    /**
     * The model picks the first main view itself, once its UI is on stage.
     */
    public void start() {
        if(!mIsDead) {
            mUserSpaceModel = new UserSpaceModel(this);
            UI.changeMainLayout(mUserSpaceModel);
        }
    }

    /**
     * The current view is ignored, so GameManager, which calls this from its own constructor, is
     * never destroyed by a second call. The old view is destroyed before the new one is staged.
     */
    public void changeMainView(ICanBeDisplayed pTarget) {
        if(mIsDead || pTarget == mCurrentView)
            return;

        if(!(pTarget instanceof IDestructible)) {
            GeneralInfo.getInstance().sendWarning(new Exception("changeMainView: TARGET IS NOT IDestructible"), true);
            return;
        }

        if(mCurrentView != null)
            ((IDestructible) mCurrentView).stopAndDestruct();
        mCurrentView = pTarget;
        mUserSpaceModel.changeMainView(pTarget.getUI());
        mUserSpaceModel.closeLeftMenu();

        // Overlays (profile, payments, timer, wizard, question, update) close on this.
        MainViewManager.dispatchMainViewChanged();
    }

    /**
     * A running game is kept; only the menu closes.
     */
    public void showGameView() {
        showGameView(false);
    }

    /**
     * pForce starts a new game even when the game is current ("play again").
     */
    public void showGameView(boolean pForce) {
        if(mIsDead)
            return;

        if(!pForce && mCurrentView instanceof GameManager)
            mUserSpaceModel.closeLeftMenu();
        else
            new GameManager(this); // its constructor calls changeMainView(this)
    }

    /**
     * Hides the start-up loader too, since the list can be the first view (messages notification).
     */
    public void showMessagesList() {
        if(mIsDead)
            return;

        if(mCurrentView instanceof MessagesListModel)
            mUserSpaceModel.closeLeftMenu();
        else
            changeMainView(new MessagesListModel());
        LoadingManager.hide(null);
    }

    /**
     * Does nothing while the incoming-like screen is current. Hides the start-up loader too, since
     * this screen can be the first view.
     */
    public void showIncomingLike() {
        if(mIsDead || mCurrentView instanceof IncomingLikeModel)
            return;

        changeMainView(new IncomingLikeModel());
        LoadingManager.hide(null);
    }

    @Override
    public void stopAndDestruct() {
        if(!mIsDead) {
            // Set first, so changeMainView and the show methods do nothing from here on.
            mIsDead = true;

            if(mCurrentView != null) {
                ((IDestructible) mCurrentView).stopAndDestruct();
                mCurrentView = null;
            }

            if(mUserSpaceModel != null) {
                mUserSpaceModel.stopAndDestruct();
                mUserSpaceModel = null;
            }

            if(mInstance == this)
                mInstance = null;
        }
    }
}
