/*
 * A listener that forwards an event to another dispatcher: on invoke it dispatches its event name
 * on the target with the same argument array, then asks that target to drop this listener from the
 * event.
 */
package p4t.smdg.core.droid.events;

import p4t.smdg.core.framework.GeneralInfo;

public class SmartEventsListener implements IEventsListener {

    private String mEvent;
    private EventDispatcher mDispatcher;

    public SmartEventsListener(String event, EventDispatcher dispatcher){
        mEvent = event;
        mDispatcher = dispatcher;
    }

    @Override
    public void invoke(Object... obj) {
        // A missing event name or target is reported as a warning, and nothing is forwarded.
        if (mEvent == null || mDispatcher == null) {
            GeneralInfo.getInstance().sendWarning(new Exception("SmartEventsListener :: (unexpected call) :: mDispatcher is NULL!"), true);
            return;
        } else {
            if (obj != null) {
                mDispatcher.dispatchEvent(mEvent, obj);
            } else {
                mDispatcher.dispatchEvent(mEvent);
            }
            mDispatcher.removeEvent(mEvent, this);
        }
    }
}
