// Stand-in for com.facebook.AppEventsLogger of the Facebook Android SDK 3 (not served by any
// Maven registry). It only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context pContext) {
        Log.d("AppEventsLogger", "activateApp");
    }
}
