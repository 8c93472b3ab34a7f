package p4t.smdg.core.framework;

import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;

/**
 * Whether the app is paused; tells its listeners APP_PAUSED / APP_RESUMED on each change.
 * The listeners live in GlobalEventDispatcher.
 */
public class AppStateManager {

    public static final String APP_PAUSED = "APP_PAUSED";
    public static final String APP_RESUMED = "APP_RESUMED";

    // Paused until an activity resumes, so receivers and services see no UI.
    private static boolean mAppIsPaused = true;

    public static void setAppIsPaused(boolean pPaused) {
        if (mAppIsPaused != pPaused) {
            mAppIsPaused = pPaused;
            GlobalEventDispatcher.getInstance().dispatchEvent(pPaused ? APP_PAUSED : APP_RESUMED);
        }
    }

    public static boolean getAppIsPaused() {
        return mAppIsPaused;
    }

    public static void addEvent(String pEvent, IEventsListener pListener) {
        GlobalEventDispatcher.getInstance().addEvent(pEvent, pListener);
    }

    public static void removeEvent(String pEvent, IEventsListener pListener) {
        GlobalEventDispatcher.getInstance().removeEvent(pEvent, pListener);
    }
}
