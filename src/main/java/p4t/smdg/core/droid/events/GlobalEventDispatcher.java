/*
 * A process-wide EventDispatcher, created lazily on the first getInstance call; the protected
 * constructor limits direct construction to this package and to subclasses. ON_TOUCH_UP is an
 * event name meant for it.
 */
package p4t.smdg.core.droid.events;

public class GlobalEventDispatcher extends EventDispatcher {

    public static final String ON_TOUCH_UP = "ON_TOUCH_UP";


    //singltone
    ///////////////////////////////////////////////////////////////////////////////////////////
    private static GlobalEventDispatcher mInstance = null;

    public static GlobalEventDispatcher getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalEventDispatcher();
        }
        return mInstance;
    }

    protected GlobalEventDispatcher() {
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
}
