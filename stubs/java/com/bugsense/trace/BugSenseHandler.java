// Stand-in for com.bugsense.trace.BugSenseHandler of the BugSense SDK (not served by any Maven
// registry). Nothing is sent; what it is given is logged.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class BugSenseHandler {
    private static final String TAG = "BugSenseHandler";

    public static void initAndStartSession(Context pContext, String pApiKey) {
        Log.d(TAG, "initAndStartSession");
    }

    public static void setExceptionCallback(ExceptionCallback pCallback) {
        Log.d(TAG, "setExceptionCallback");
    }

    public static void sendException(Exception pException) {
        Log.w(TAG, "sendException", pException);
    }

    public static void sendExceptionMap(HashMap<String, String> pExtras, Exception pException) {
        Log.w(TAG, "sendExceptionMap " + pExtras, pException);
    }
}
