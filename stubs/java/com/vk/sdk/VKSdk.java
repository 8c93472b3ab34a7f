// Stand-in for com.vk.sdk.VKSdk of the VK Android SDK (not served by any Maven registry).
// authorize() hands the listener a generated token at once, as the SDK does after a sign-in.
package com.vk.sdk;

import java.util.UUID;

public class VKSdk {
    private static VKSdkListener sListener;

    public static void initialize(VKSdkListener pListener, String pAppId) {
        sListener = pListener;
    }

    public static void authorize(String[] pScope, boolean pRevokeAccess, boolean pForceOAuth) {
        sListener.onReceiveNewToken(new VKAccessToken("stand-in-" + UUID.randomUUID()));
    }
}
