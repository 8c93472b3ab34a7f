/*
 * Places a launcher shortcut for SMActivity only when SubscriptorHelper.isNotGooglePlay() is true
 * and no earlier request is recorded. A boolean in a private preferences file marks that the
 * broadcast was sent, and later calls find it and only show a popup when StartupVars.WRITE_LOG is
 * on.
 */
package p4t.smdg.core.droid.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.money.purchases.SubscriptorHelper;

/*******************************************************************
 * Хелпер добавления шоркат на рабочий стол
 *
 *******************************************************************/


public class ShortcutHelper {

    private static final String SHORTCUT_DATA = "SHORTCUT_DATA";
    private static final String SHORTCUT_FLAG = "SHORTCUT_FLAG";

    /**
     * Создает шоркат на рабочий стол
     */
    public static void addShortcut() {
        SharedPreferences tmpPrefs = UI.getUIContext().getSharedPreferences(SHORTCUT_DATA, Context.MODE_PRIVATE);
        // The flag is only checked for presence, so it records that a request was broadcast, not
        // that a launcher accepted it.
        if (!tmpPrefs.contains(SHORTCUT_FLAG) && SubscriptorHelper.isNotGooglePlay()) {
            Context tmpContext = GeneralInfo.getInstance().getAppContext();
            // ACTION_MAIN with CATEGORY_LAUNCHER makes the shortcut start the app the same way its
            // launcher icon does.
            Intent tmpShortcutIntent = new Intent(tmpContext, SMActivity.class);
            tmpShortcutIntent.setAction(Intent.ACTION_MAIN);
            tmpShortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            Intent tmpAddIntent = new Intent();
            tmpAddIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, tmpShortcutIntent);
            tmpAddIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, UI.getLangString(R.string.app_name));
            tmpAddIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(tmpContext, R.drawable.sm_icon));
            // Launchers that handle this action install the shortcut; if none handles it, nothing
            // is added, yet the flag below is still written.
            tmpAddIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            tmpContext.sendBroadcast(tmpAddIntent);
            SharedPreferences.Editor tmpEditor = tmpPrefs.edit();
            tmpEditor.putBoolean(SHORTCUT_FLAG, true);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // flag, so an immediate second call takes the else branch.
            tmpEditor.apply();
        } else {
            if (StartupVars.WRITE_LOG) UI.showPopup("Shortcut already exists!");
        }
    }
}
