/*
 * Broadcasts one MAIN_VIEW_CHANGED event through a static EventDispatcher that is created on first
 * use. addEvent creates the dispatcher if needed, while dispatch and removal do nothing while it
 * is null. stopAndDestruct tears the dispatcher down and sets it to null, so listeners added
 * earlier are gone and the next addEvent starts from scratch.
 */
package p4t.smdg.core.framework.helpers;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;

public class MainViewManager {

    private static final String MAIN_VIEW_CHANGED = "MAIN_VIEW_CHANGED";
    private static EventDispatcher mEventDispatcher = null;

    public static void dispatchMainViewChanged() {
        if (mEventDispatcher != null) {
            mEventDispatcher.dispatchEvent(MAIN_VIEW_CHANGED);
        }
    }

    public static void addEvent(IEventsListener eventsListener) {
        if (mEventDispatcher == null) {
            mEventDispatcher = new EventDispatcher();
        }

        mEventDispatcher.addEvent(MAIN_VIEW_CHANGED, eventsListener);
    }

    public static void removeEvent(IEventsListener eventsListener) {
        if (mEventDispatcher != null) {
            mEventDispatcher.removeEvent(MAIN_VIEW_CHANGED, eventsListener);
        }
    }

    public static void stopAndDestruct() {
        if (mEventDispatcher != null) {
            mEventDispatcher.stopAndDestruct();
            mEventDispatcher = null;
        }
    }

}
