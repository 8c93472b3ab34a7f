/*
 * Sets up platform constants, then points the shared ApiInterface at the VK API or the Facebook
 * Graph API according to the platform prefix. The app id comes from a string resource, using the
 * test id when StartupVars.TEST_BUILD is set. For any other prefix ApiInterface is left
 * uninitialized.
 */
package p4t.smdg.core.framework.platformproxy;

import android.content.Context;

import p4t.smdg.R;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.constants.PPConstants;
import p4t.smdg.core.framework.server.api.ApiInterface;
import p4t.smdg.modules.auth.AuthManager;

public class PPMain {

	public static void initContent() {

        Context context = UI.getUIContext();

        // Runs before the platform switch, so constants are set even when the prefix matches no
        // case.
        PPConstants.initVars();

        // Each case passes empty strings as the second and fourth arguments, leaving only the base
        // URL and app id filled.
        switch (AuthManager.PLATFORM_PREFIX) {

            case "0xC00000000000000L": {

                if(StartupVars.TEST_BUILD) {

                    ApiInterface.getInstance().init("https://api.vk.com/method/", "", context.getResources().getString(R.string.vk_test_app_id), "");
                } else {

                    ApiInterface.getInstance().init("https://api.vk.com/method/", "", context.getResources().getString(R.string.vk_app_id), "");
                }
            }
            break;

            case "0xE00000000000000L": {

                if(StartupVars.TEST_BUILD) {

                    ApiInterface.getInstance().init("https://graph.facebook.com/v2.7/", "", context.getResources().getString(R.string.fb_test_app_id), "");
                } else {

                    ApiInterface.getInstance().init("https://graph.facebook.com/v2.7/", "", context.getResources().getString(R.string.fb_app_id), "");
                }
            }
            break;
        }

    }

}
