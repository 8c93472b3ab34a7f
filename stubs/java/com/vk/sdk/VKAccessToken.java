// Stand-in for com.vk.sdk.VKAccessToken of the VK Android SDK (not served by any Maven registry).
package com.vk.sdk;

public class VKAccessToken {
    public String accessToken;

    public VKAccessToken(String pAccessToken) {
        accessToken = pAccessToken;
    }
}
