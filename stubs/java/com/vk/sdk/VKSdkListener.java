// Stand-in for com.vk.sdk.VKSdkListener of the VK Android SDK (not served by any Maven registry).
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {
    void onCaptchaError(VKError captchaError);

    void onTokenExpired(VKAccessToken expiredToken);

    void onAccessDenied(VKError authorizationError);

    void onReceiveNewToken(VKAccessToken newToken);
}
