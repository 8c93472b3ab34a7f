/*
 * Keeps, for each event name, a set of listeners and calls each one whenever that name is
 * dispatched, passing the dispatch arguments through. Each inner map uses listeners as keys with
 * the value true, so registering the same listener twice keeps only one entry. Registration,
 * removal, dispatch and teardown all lock on the dispatcher. After stopAndDestruct has run, the
 * dead flag makes every other method do nothing.
 */
package p4t.smdg.core.droid.events;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import p4t.smdg.core.framework.helpers.IDestructible;

public class EventDispatcher implements IDestructible {

    /**
     * ConcurrentHashMap refuses null keys, so addEvent with a null event name or a null listener
     * throws NullPointerException.
     */
    protected Map<String, Map<IEventsListener, Boolean>> eventsMap = null;

    public boolean mIsDead = false;

    public EventDispatcher() {
        if (eventsMap == null) eventsMap = new ConcurrentHashMap();
    }

/**
     * прокидывает ивент с проксируемого объекта
     */
    public void proxyEvent(String event, EventDispatcher eventDispatcher) {
        // Forwarding goes through a SmartEventsListener registered on this dispatcher under the
        // same name; that listener's invoke does the re-dispatch on the target.
        if (!mIsDead)
            addEvent(event, new SmartEventsListener(event, eventDispatcher));
    }

    /**
     * attach some object for some Event
     */
    public synchronized void addEvent(String event, IEventsListener obj) {
        if (!mIsDead) {
            Map<IEventsListener, Boolean> tmpMap = eventsMap.get(event);
            if (tmpMap == null) tmpMap = new ConcurrentHashMap();
            tmpMap.put(obj, true);
            eventsMap.put(event, tmpMap);
        }
    }

    /**
     * remove specific object from Event
     */
    public synchronized void removeEvent(String event, IEventsListener obj) {
        if (!mIsDead) {
            Map<IEventsListener, Boolean> tmpMap = eventsMap.get(event);
            if (tmpMap != null) tmpMap.remove(obj);
        }
    }

    /**
     * remove whole Event
     */
    public synchronized void removeEvent(String event) {
        if (!mIsDead) {
            if (eventsMap != null) eventsMap.remove(event);
        }
    }

    /**
     * dispatch funcotion that will call all objects attached for this Event
     */
    public synchronized void dispatchEvent(String event) {
        // The cast makes the varargs array hold one null element rather than be null itself, so
        // listeners receive a one-element array and the o == null branch below is not taken.
        if (!mIsDead) dispatchEvent(event, (Object) null);
    }

    /**
     * dispatch funcotion that will call all objects attached for this Event
     */
    public synchronized void dispatchEvent(String event, Object... o) {
        if (!mIsDead) {
            Map<IEventsListener, Boolean> tmpMap = eventsMap.get(event);
            if (tmpMap != null) {
                // The loop walks a snapshot, so listeners that add or remove entries during
                // invoke, as SmartEventsListener does, cannot change the iteration; the lock is
                // reentrant, so such calls from the same thread still get through.
                Map<IEventsListener, Boolean> tmpCopyMap = new HashMap<IEventsListener, Boolean>(tmpMap);
                // переносим наш список

                for (Map.Entry<IEventsListener, Boolean> tmpListener : tmpCopyMap.entrySet()) {
                    // перебираем все события в списке
                    if (o == null)
                        tmpListener.getKey().invoke();
                    else
                        tmpListener.getKey().invoke(o);
                }

                tmpCopyMap.clear();
            }
        }
    }

    /**
     * IDestructible interface implementation
     */
    @Override
    public synchronized void stopAndDestruct() {
        // The flag is set before the maps are cleared; once eventsMap is null, only this flag
        // stops the other methods from dereferencing it.
        mIsDead = true;
        if (eventsMap != null) {
            if (eventsMap.size() > 0) {
                for (Map.Entry<String, Map<IEventsListener, Boolean>> entry : eventsMap.entrySet()) {
                    Map<IEventsListener, Boolean> tmpMap = entry.getValue();
                    tmpMap.clear();
                }
            }
            eventsMap.clear();
            eventsMap = null;
        }
    }
}
