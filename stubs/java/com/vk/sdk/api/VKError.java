// Stand-in for com.vk.sdk.api.VKError of the VK Android SDK (not served by any Maven registry).
// The stand-in VKSdk never reports an error.
package com.vk.sdk.api;

public class VKError {
    public int errorCode;
}
