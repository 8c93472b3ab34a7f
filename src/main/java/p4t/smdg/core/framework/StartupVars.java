package p4t.smdg.core.framework;

import android.content.SharedPreferences;

/**
 * Переключатели сборки: тестовый режим и запись лога.
 */
public class StartupVars {

    public static boolean TEST_BUILD = false;
    public static boolean WRITE_LOG = false;

    /**
     * Restores the switches that the hidden tap counter in GenderUI saved.
     */
    public static void checkTestData() {
        SharedPreferences tmpDebugModeInfo = GeneralInfo.getInstance().getAppContext().getSharedPreferences("sm_debug_mode", 0);
        if (tmpDebugModeInfo.getBoolean("log_mode", false)) WRITE_LOG = true;
        if (tmpDebugModeInfo.getBoolean("debug_mode", false)) TEST_BUILD = true;
    }
}
