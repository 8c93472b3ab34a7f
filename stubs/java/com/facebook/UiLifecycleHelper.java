// Stand-in for com.facebook.UiLifecycleHelper of the Facebook Android SDK 3 (not served by any
// Maven registry). The stand-in sign-in needs no lifecycle hooks, so they do nothing.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    public UiLifecycleHelper(Activity pActivity, Session.StatusCallback pCallback) {
    }

    public void onCreate(Bundle pSavedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
    }
}
