// Stand-in for com.yandex.metrica.YandexMetrica of the Yandex Metrica SDK, in the older API the
// app calls (no registry serves that API). Nothing is sent; what it is given is logged.
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    public static void activate(Context pContext, String pApiKey) {
        Log.d(TAG, "activate");
    }

    public static void onResumeActivity(Activity pActivity) {
        Log.d(TAG, "onResumeActivity");
    }

    public static void onPauseActivity(Activity pActivity) {
        Log.d(TAG, "onPauseActivity");
    }

    public static void reportEvent(String pEvent) {
        Log.d(TAG, "reportEvent " + pEvent);
    }

    public static void reportEvent(String pEvent, String pValue) {
        Log.d(TAG, "reportEvent " + pEvent + " " + pValue);
    }

    public static void reportUnhandledException(Throwable pException) {
        Log.w(TAG, "reportUnhandledException", pException);
    }
}
