/*
 * Wraps the m_user_space layout. Once attached to the stage it looks up the drawer, installs a
 * ToolBarUI into rlToolBar, and dispatches USER_SPACE_ADDED, which UserSpaceModel waits for before
 * the rest of its setup. Main content is swapped into flMainPlace, and the left menu drawer is
 * opened and closed at Gravity.START.
 */
package p4t.smdg.modules.user_space;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;

public class UserSpaceUI extends ObjectUI {
    public static final String SHOW_MESSAGES_CLICKED = "SHOW_MESSAGES_CLICKED";
    private ToolBarUI mToolBarUI = null;
    private DrawerLayout mDrawerLayout = null;

    public UserSpaceUI(){
        super(R.layout.m_user_space);

        if (!mIsDead) {
            addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {
                @Override
                public void invoke(Object... args) {
                    if (!mIsDead)
                        onAddedToStage();
                }
            });
        }
    }

    /**
     * mDrawerLayout is assigned only here, so closeLeftMenu and closeAndLockLeftMenu depend on
     * this having run first.
     */
    public void onAddedToStage() {
        if(!mIsDead) {
            mDrawerLayout = (DrawerLayout) mMainView.findViewById(R.id.spMain);

            mToolBarUI = new ToolBarUI(this);
            replaceElementInObjectUI(R.id.rlToolBar, mToolBarUI);

            dispatchEvent("USER_SPACE_ADDED");
        }
    }

    public void changeMainView(ObjectUI pObjectUI){
        if(!mIsDead)
            replaceElementInObjectUI(R.id.flMainPlace, pObjectUI);
    }

    protected void closeLeftMenu() {
        if(!mIsDead && mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and stops the user from opening it by gesture
     * until the lock mode changes.
     */
    protected void closeAndLockLeftMenu() {
        if(!mIsDead) {
            closeLeftMenu();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * UserSpaceModel listens for this event and may first ask a running game to confirm closing.
     */
    public void iconMessagesClicked() {
        if(!mIsDead)
            dispatchEvent(SHOW_MESSAGES_CLICKED);
    }

    /**
     * The toolbar is destroyed before super.stopAndDestruct, so the child is released ahead of the
     * parent view.
     */
    @Override
    public void stopAndDestruct() {
        if(!mIsDead) {
            mIsDead = true;
            mDrawerLayout = null;

            if(mToolBarUI != null) {
                mToolBarUI.stopAndDestruct();
                mToolBarUI = null;
            }

            super.stopAndDestruct();
        }
    }
}
