// Stand-in for com.facebook.Session of the Facebook Android SDK 3 (that SDK is not served by any
// Maven registry). Only the members the app calls, plus open(), which the stand-in LoginButton uses.
package com.facebook;

import android.content.Context;

import java.util.UUID;

public class Session {
    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context pContext) {
        }

        public void setApplicationId(String pApplicationId) {
        }

        public void setTokenCachingStrategy(SharedPreferencesTokenCachingStrategy pStrategy) {
        }

        public Session build() {
            return new Session();
        }
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session pSession) {
        sActiveSession = pSession;
    }

    /**
     * Stand-in for a finished sign-in: the session opens with a generated token.
     */
    public void open() {
        mState = SessionState.OPENED;
        mAccessToken = "stand-in-" + UUID.randomUUID();
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mAccessToken = null;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public SessionState getState() {
        return mState;
    }
}
