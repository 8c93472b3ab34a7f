/*
 * Captures the install referrer from a broadcast, stores it in SharedPreferences with a sent flag,
 * and hands it to StatsHelper. onReceive saves the value and dispatches REFERRER_RECIEVED through
 * the static mDispatcher. init either reports a value saved on an earlier run or registers a
 * listener that waits for that dispatch. The SENT flag persists across runs so a referrer is not
 * reported again, and save clears the flag whenever a new referrer arrives.
 */
package p4t.smdg.core.framework.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.utils.ArgsUtil;
import p4t.smdg.core.framework.utils.Strings;

public class AppInstallReceiver extends BroadcastReceiver {

    private static final String REFERRER_PREF = "REFERRER_PREF";

    private static final String REFERRER_VALUE = "referrer";

    private static final String SENT = "SENT_REFERRER_VALUE";

    public static final String REFERRER_RECIEVED = "REFERRER_RECIEVED";

    /**
     * Plain EventDispatcher shared by init and onReceive. addEvent lets other code listen on it
     * too.
     */
    public static EventDispatcher mDispatcher = new EventDispatcher();

    /**
     * A referrer saved on an earlier run is reported at once unless it was already sent. Otherwise a one-shot listener waits
     * for onReceive.
     */
    public static void init() {
        final String tmpRefferValue = AppInstallReceiver.get();
        if (Strings.notNullOrZeroLen(tmpRefferValue)) {
            if (!isSent()) {
                StatsHelper.call(StatsHelper.APP_INSTALL_RECEIVER);
                // Records that StatsHelper was notified. StatsHelper decides on its own when the
                // install event actually goes out.
                AppInstallReceiver.setSent(true);
            }
        } else {
            AppInstallReceiver.mDispatcher.addEvent(REFERRER_RECIEVED, new IEventsListener() {

                @Override
                public void invoke(Object... obj) {
                    // The listener removes itself first, so it handles only one dispatch.
                    AppInstallReceiver.mDispatcher.removeEvent(REFERRER_RECIEVED, this);
                    String tmpRefValue = null;
                    // A dispatch without extras carries no argument. tmpRefValue then stays null
                    // and nothing is sent.
                    if (ArgsUtil.checkFirstElement(obj)) {
                        tmpRefValue = (String) obj[0];
                    }
                    Out._l("sm_ref :: SMActivity :: onPostResume refValue = " + tmpRefValue);
                    if (!isSent()) {
                        if (Strings.notNullOrZeroLen(tmpRefValue)) {
                            Out._l("sm_ref :: SMActivity :: onPostResume refValue now will be sent");
                            StatsHelper.call(StatsHelper.APP_INSTALL_RECEIVER);
                            AppInstallReceiver.setSent(true);
                        }
                    }
                }

            });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle tmpExtras = intent.getExtras();
        if (tmpExtras != null) {
            Out._l("sm_ref :: AppInstallReceiver :: onReceive bundle extras = " + tmpExtras);
            String tmpRefValue = tmpExtras.getString(REFERRER_VALUE);
            // The value is saved before dispatching, so a later init can find it even when no
            // listener is registered yet.
            AppInstallReceiver.save(context, tmpRefValue);
            AppInstallReceiver.mDispatcher.dispatchEvent(REFERRER_RECIEVED, tmpRefValue);
        } else {
            Out._l("sm_ref :: AppInstallReceiver :: onReceive bundle extras = null");
            AppInstallReceiver.mDispatcher.dispatchEvent(REFERRER_RECIEVED);
        }
    }

    public static void addEvent(String event, IEventsListener listener) {
        AppInstallReceiver.mDispatcher.addEvent(event, listener);
    }

    public static void save(Context context, String referrer) {
        // A null referrer leaves the stored values untouched. Otherwise SENT is reset to false so
        // the new value gets reported, and commit writes synchronously.
        if (referrer != null) {
            final SharedPreferences.Editor tmpEditor = context.getSharedPreferences(REFERRER_PREF, 0).edit();
            tmpEditor.putString(REFERRER_VALUE, referrer);
            tmpEditor.putBoolean(SENT, false);
            tmpEditor.commit();
            System.out.println("sm_ref :: AppInstallReceiver :: onReceive SAVE VALUE = " + referrer);
        }
    }

    public static String get() {
        // Returns null when no referrer has been saved.
        return GeneralInfo.getInstance().getAppContext().getSharedPreferences(REFERRER_PREF, 0).getString(REFERRER_VALUE, null);
    }

    public static boolean isSent() {
        // The default is false, so a missing flag counts as unsent.
        final boolean tmpValue = GeneralInfo.getInstance().getAppContext().getSharedPreferences(REFERRER_PREF, 0).getBoolean(SENT, false);
        return tmpValue;
    }

    public static void setSent(boolean isSent) {
        final SharedPreferences.Editor tmpEditor = GeneralInfo.getInstance().getAppContext().getSharedPreferences(REFERRER_PREF, 0).edit();
        tmpEditor.putBoolean(SENT, isSent);
        tmpEditor.commit();
    }

}
