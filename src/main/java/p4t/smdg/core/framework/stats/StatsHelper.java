/*
 * Gates the install-referrer report on several callers. Each call marks its caller done, and once
 * every entry in mCallers is true the event install_from_<referrer> is sent, at most once per
 * process because of mNeedSent. All of this state is static and kept in memory only.
 */
package p4t.smdg.core.framework.stats;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.stats.yandex_metrica.YM_SM_Events;

public class StatsHelper {

    public static final String APP_INSTALL_RECEIVER = "APP_INSTALL_RECEIVER";

    public static final String YANDEX_METRIKA = "YANDEX_METRIKA";

    private static Map<String, Boolean> mCallers = new HashMap<>();

    private static boolean mNeedSent = false;

    static {
        // callers that all have to report before the install referrer is sent
        mCallers.put(APP_INSTALL_RECEIVER, false);
        mCallers.put(YANDEX_METRIKA, false);
        mNeedSent = true;
    }

    public static void call(String caller) {
        Out._l("sm_ref :: StatsHelper :: call  mCallers.size() = " + mCallers.size());
        Out._l("sm_ref :: StatsHelper :: call caller = " + caller);
        // A name not set up in the static block is added as already done, so it never holds back
        // the send.
        mCallers.put(caller, true);
        Iterator<Map.Entry<String, Boolean>> tmpIter = mCallers.entrySet().iterator();
        boolean tmpChecker = true;
        Map.Entry<String, Boolean> tmpCurrent = null;
        while (tmpIter.hasNext()) {
            tmpCurrent = tmpIter.next();
            if (!tmpCurrent.getValue()) {
                Out._l("sm_ref :: StatsHelper :: call tmpChecker = false");
                tmpChecker = false;
                break;
            }
        }
        if (tmpChecker) {
            if (mNeedSent) {
                mNeedSent = false;
                Out._l("sm_ref :: StatsHelper :: call tmpChecker = true");
                // Example: APP_INSTALL_RECEIVER is called, then YANDEX_METRIKA. The first call
                // stops at the false entry. The second finds all entries true and sends
                // install_from_abc for referrer abc, with no partner suffix.
                AnalyticsModule.sendYMStats(YM_SM_Events.INSTALL + AppInstallReceiver.get(), false);
            }
        }
    }

}
