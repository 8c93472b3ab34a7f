/*
 * Sends analytics goals to YandexMetrica. init activates the library with an app id string chosen
 * by test build or by partner id. The sendYMStats variants report goals unless
 * GeneralInfo.checkOurs returns true. Goals listed in YM_SM_UniqueEvents go out at most once per
 * process, and addPostfix tags goal names with a partner suffix. Reporting errors are caught and
 * logged, never rethrown.
 */
package p4t.smdg.core.framework.stats;

import com.yandex.metrica.YandexMetrica;

import p4t.smdg.R;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.money.purchases.Partners;
import p4t.smdg.core.framework.stats.yandex_metrica.YM_SM_UniqueEvents;

public class AnalyticsModule {

    public static void init() {
        initYM();
    }

    private static void initYM() {
        // A test build overrides the partner choice. A partner id other than 0, 1 or 2 leaves this
        // at 0, and the check below then skips activation.
        int tmpStrAppId = 0;
        if (StartupVars.TEST_BUILD) {
            tmpStrAppId = R.string.yandex_metrics_test_id;
        } else {
            switch (Partners.getPartnerId()) {
                case 0: {
                    tmpStrAppId = R.string.yandex_metrics_id_google_play;
                    break;
                }
                case 1: {
                    tmpStrAppId = R.string.yandex_metrics_id_mtouche;
                    break;
                }
                case 2: {
                    tmpStrAppId = R.string.yandex_metrics_id_indosat;
                    break;
                }
            }
        }
        if (tmpStrAppId > 0) {
            YandexMetrica.activate(GeneralInfo.getInstance().getAppContext(),
                    GeneralInfo.getInstance().getAppContext().getString(tmpStrAppId));
        }
    }

    public static void sendYMStats(String goal) {
        sendYMStats(goal, true);
    }

    public static void sendYMStats(String goal, boolean addPostfix) {
        try {
            if (!GeneralInfo.getInstance().checkOurs()) {
                // A unique goal is reported only while it is still in mUniqueEventsStack. remove
                // returns true once and then false, so a second call with the same goal sends
                // nothing.
                if (YM_SM_UniqueEvents.mUniqueEvents.contains(goal)) {
                    if (YM_SM_UniqueEvents.mUniqueEventsStack.remove(goal)) {
                        YandexMetrica.reportEvent(addPostfix ? addPostfix(goal) : goal);
                    }
                } else {
                    YandexMetrica.reportEvent(addPostfix ? addPostfix(goal) : goal);
                }
            }
        } catch (Exception e) {
            Out.err(e);
        }
    }

    /**
     * Reports a goal with a value, always postfixed and without the unique-event filter.
     */
    public static void sendYMStats(String goal, String value) {
        try {
            if (!GeneralInfo.getInstance().checkOurs()) {
                YandexMetrica.reportEvent(addPostfix(goal), value);
            }
        } catch (Exception e) {
            Out.err(e);
        }
    }

    /**
     * For goal msg, partner 1 gives msg_mt and partner 2 gives msg_indosat. Any other id,
     * including 0, returns the goal unchanged.
     */
    private static String addPostfix(String goal) {
        StringBuilder tmpSb = new StringBuilder(goal);
        switch (Partners.getPartnerId()) {
            case 1: {
                tmpSb.append(GoalPostfix.MTOUCHE);
                break;
            }
            case 2: {
                tmpSb.append(GoalPostfix.INDOSAT);
                break;
            }
        }
        String tmpGoal = tmpSb.toString();
        tmpSb.setLength(0);
        return tmpGoal;
    }

    private class GoalPostfix {

        public static final String MTOUCHE = "_mt";
        public static final String INDOSAT = "_indosat";

    }

}
