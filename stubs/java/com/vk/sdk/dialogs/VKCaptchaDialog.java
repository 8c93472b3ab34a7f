// Stand-in for com.vk.sdk.dialogs.VKCaptchaDialog of the VK Android SDK (not served by any Maven
// registry). The stand-in VKSdk never asks for a captcha, so show() does nothing.
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    public VKCaptchaDialog(VKError pCaptchaError) {
    }

    public void show() {
    }
}
