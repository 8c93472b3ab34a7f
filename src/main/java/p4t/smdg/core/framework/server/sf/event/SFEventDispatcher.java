/*
 * Delivers named events to registered listeners by posting each dispatch as a Runnable to the
 * handler from GeneralInfo.getMainHandler, so listeners run later on that handler's thread rather
 * than in the caller. The listener table eventsMap comes from EventDispatcher and is read only
 * when the Runnable runs, not when dispatchEvent is called. getInstance creates one shared
 * instance lazily.
 */
package p4t.smdg.core.framework.server.sf.event;

import java.util.Iterator;
import java.util.Map;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.server.sf.SFTransObject;

public class SFEventDispatcher extends EventDispatcher {

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SFEventDispatcher getInstance() {
        if (SFEventDispatcher.mInstance == null) {
            SFEventDispatcher.mInstance = new SFEventDispatcher();
        }
        return SFEventDispatcher.mInstance;
    }

    private static SFEventDispatcher mInstance;

    protected SFEventDispatcher() {

    }

    /**
     * synchronized covers only the post, not the Runnable, which runs outside the lock. An event
     * with no listener map does nothing.
     */
    @Override
    public synchronized void dispatchEvent(final String event) {
        GeneralInfo.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Map<IEventsListener, Boolean> tmpMap = eventsMap.get(event);
                if (tmpMap != null) {
                    Iterator<Map.Entry<IEventsListener, Boolean>> it = tmpMap
                            .entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<IEventsListener, Boolean> tmpListener = (Map.Entry<IEventsListener, Boolean>) it
                                .next();
                        tmpListener.getKey().invoke();
                    }
                }
            }
        });
    }

    @Override
    public synchronized void dispatchEvent(final String event,
                                           final Object... transObject) {
        GeneralInfo.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Map<IEventsListener, Boolean> tmpMap = eventsMap.get(event);
                if (tmpMap != null) {
                    Iterator<Map.Entry<IEventsListener, Boolean>> it = tmpMap
                            .entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<IEventsListener, Boolean> tmpListener = (Map.Entry<IEventsListener, Boolean>) it
                                .next();
                        // Element 0 is read once per listener, so callers must pass at least one
                        // argument whenever listeners exist. An SFTransObject payload gets the
                        // event name stamped on it before each invoke.
                        if (transObject[0] instanceof SFTransObject) {
                            ((SFTransObject) transObject[0])
                                    .setEventName(event);
                        }
                        tmpListener.getKey().invoke(transObject);
                    }
                }
            }
        });
    }

}
