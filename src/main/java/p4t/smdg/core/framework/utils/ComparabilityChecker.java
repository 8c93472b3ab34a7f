/*
 * Reports whether the device runs API level 14 or higher and the app's isTablet resource flag is
 * false.
 */
package p4t.smdg.core.framework.utils;

import android.os.Build;

import p4t.smdg.R;
import p4t.smdg.core.droid.ui.UI;

public class ComparabilityChecker {

    public static boolean isDeviceSupported(){
        return Build.VERSION.SDK_INT >= 14 && !(UI.getUIContext().getResources().getBoolean(R.bool.isTablet));
    }
}
