/*
 * Lists goals that AnalyticsModule reports only once per process. mUniqueEvents decides
 * membership, and mUniqueEventsStack holds the ones not yet sent.
 */
package p4t.smdg.core.framework.stats.yandex_metrica;

import java.util.ArrayList;
import java.util.List;

public class YM_SM_UniqueEvents {

    public static final List<String> mUniqueEvents = new ArrayList<>();

    public static final String ENTER_WITHOUT_LOGIN = "unique4_Вход_без_логина";

    public static final String LOGIN_WINDOW_OPENED = "unique4_Открыто_окно_логина";

    public static final String AUTH_WINDOW_OPENED = "unique4_Открыто_окно_авторизации";

    public static final String AUTH_COMPLETE = "unique4_Прошёл_авторизацию";

    public static List<String> mUniqueEventsStack = null;

    static {
        mUniqueEvents.add(ENTER_WITHOUT_LOGIN);
        mUniqueEvents.add(LOGIN_WINDOW_OPENED);
        mUniqueEvents.add(AUTH_WINDOW_OPENED);
        mUniqueEvents.add(AUTH_COMPLETE);
        // A separate copy, so removing sent goals leaves the membership list intact.
        mUniqueEventsStack = new ArrayList<>(mUniqueEvents);
    }

}
