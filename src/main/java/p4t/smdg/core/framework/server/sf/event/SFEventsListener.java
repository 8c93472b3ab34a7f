/*
 * Marks listeners for server events, redeclaring the varargs invoke from IEventsListener.
 */
package p4t.smdg.core.framework.server.sf.event;

import p4t.smdg.core.droid.events.IEventsListener;

public interface SFEventsListener extends IEventsListener {
    @Override
    public void invoke(Object... transObject);
}
