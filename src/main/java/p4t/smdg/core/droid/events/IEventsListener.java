/*
 * The callback an EventDispatcher invokes with each dispatch's arguments.
 */
package p4t.smdg.core.droid.events;

public interface IEventsListener {
    void invoke(Object... obj);
}
