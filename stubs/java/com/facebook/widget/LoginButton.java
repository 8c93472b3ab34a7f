// Stand-in for com.facebook.widget.LoginButton of the Facebook Android SDK 3 (not served by any
// Maven registry). A tap opens the active session with a generated token and calls the session
// status callback, as the SDK does after a sign-in.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

public class LoginButton extends Button {
    private Session.StatusCallback mSessionStatusCallback;

    public LoginButton(Context pContext) {
        super(pContext);
    }

    public LoginButton(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    public Session.StatusCallback getSessionStatusCallback() {
        return mSessionStatusCallback;
    }

    public void setSessionStatusCallback(Session.StatusCallback pCallback) {
        mSessionStatusCallback = pCallback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        Session tmpSession = Session.getActiveSession();
        tmpSession.open();
        if (mSessionStatusCallback != null)
            mSessionStatusCallback.call(tmpSession, tmpSession.getState(), null);
        return true;
    }
}
