package p4t.smdg.modules.profile;

import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.helpers.MainViewManager;

/**
 * Holds at most one profile view over the main layout and announces its show and hide through the
 * global dispatcher.
 */
public class ProfileManager {
    // consts:
    public static final String ON_PROFILE_SHOW = "ON_PROFILE_SHOW";
    public static final String ON_PROFILE_HIDE = "ON_PROFILE_HIDE";

    // instances:
    private static ProfileUI mProfileUI = null;

    // events:

    private static IEventsListener mOnMainViewChanged = new IEventsListener(){
        // A profile is shown over the current main view, so a change of that view closes it.
        @Override
        public void invoke(Object... obj) {
            hideProfile();
        }
    };

    /*****************************************************************
     *                                                               *
     *              public static methods                            *
     *                                                               *
     *****************************************************************/

    //***************************************************************
    //  showProfile - shows profile for you. You have to be sure
    //                what user need to be active
    //***************************************************************
    public static void showProfile(String pUserID){
        // Uses the NAME header.
        showProfile(pUserID, ProfileHeaderType.NAME);
    }

    //***************************************************************
    //  showProfile - shows profile, you have to define user ID
    //                and header type
    //***************************************************************
    public static void showProfile(String pUserID, ProfileHeaderType pForWho){
        // While a profile is open, further calls are ignored, even for another user. Hide the open
        // profile first to switch.
        if (mProfileUI == null){
            // throw the event
            GlobalEventDispatcher.getInstance().dispatchEvent(ON_PROFILE_SHOW);
            mProfileUI = new ProfileUI(pUserID, pForWho);
            // add a custom event listener to main view if it will change. Profile became useless
            MainViewManager.addEvent(mOnMainViewChanged);
            // show profile above the main view
            UI.changeOverMainLayout(mProfileUI);
        }
    }

    //***************************************************************
    //  hideProfile - completely destroy profile
    //***************************************************************
    public static void hideProfile(){
        if (mProfileUI != null){
            // Calling stopAndDestruct directly neither removes the view from the overlay nor
            // dispatches ON_PROFILE_HIDE. This method does both.
            UI.removeFromOverMainLayout(mProfileUI);
            // throw the event
            GlobalEventDispatcher.getInstance().dispatchEvent(ON_PROFILE_HIDE);
            stopAndDestruct();
        }
    }

    //***************************************************************
    //  stopAndDestruct - stops main job and destruct element
    //***************************************************************
    public static void stopAndDestruct(){
        // Clears the field last, so the next showProfile creates a new view.
        if (mProfileUI != null){
            MainViewManager.removeEvent(mOnMainViewChanged);
            mProfileUI.stopAndDestruct();
            mProfileUI = null;
        }
    }
}
