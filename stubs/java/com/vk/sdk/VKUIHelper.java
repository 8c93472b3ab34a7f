// Stand-in for com.vk.sdk.VKUIHelper of the VK Android SDK (not served by any Maven registry).
// It tracks the activity it is given as the top one; activity results are not needed.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
    private static Activity sTopActivity;

    public static void onCreate(Activity pActivity) {
        sTopActivity = pActivity;
    }

    public static void onResume(Activity pActivity) {
        sTopActivity = pActivity;
    }

    public static void onDestroy(Activity pActivity) {
        if (sTopActivity == pActivity)
            sTopActivity = null;
    }

    public static Activity getTopActivity() {
        return sTopActivity;
    }

    public static void onActivityResult(Activity pActivity, int pRequestCode, int pResultCode, Intent pData) {
    }
}
