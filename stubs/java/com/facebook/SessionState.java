// Stand-in for com.facebook.SessionState of the Facebook Android SDK 3 (not served by any Maven
// registry). Only the states the stand-in Session uses.
package com.facebook;

public enum SessionState {
    CREATED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
