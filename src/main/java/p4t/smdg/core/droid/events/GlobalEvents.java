/*
 * String constants for event names, each equal to its own identifier, for use as EventDispatcher
 * keys so that dispatchers and their listeners agree on the same names.
 */
package p4t.smdg.core.droid.events;

public class GlobalEvents {
    public static final String HISTORY_CHANGED = "HISTORY_CHANGED";
    public static final String ALERT_YES_CLICKED = "ALERT_YES_CLICKED";
    public static final String ALERT_NO_CLICKED = "ALERT_NO_CLICKED";
    public static final String VIP_EVENT = "VIP_EVENT";
    public static final String ON_APP_DESTROY = "ON_APP_DESTROY";
    public static final String IMS_CONNECTED = "IMS_CONNECTED";
    public static final String LAYER_DESTROYED = "LAYER_DESTROYED";
}
