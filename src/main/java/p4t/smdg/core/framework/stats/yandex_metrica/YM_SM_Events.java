/*
 * Names of analytics goals passed to AnalyticsModule.sendYMStats. They are reported as written,
 * plus any partner suffix.
 */
package p4t.smdg.core.framework.stats.yandex_metrica;

public class YM_SM_Events {

    /**
     * Used as a prefix only. StatsHelper appends the saved referrer and sends the result without a
     * partner suffix.
     */
    public static final String INSTALL = "install_from_";

    /**
     * Goals sent through sendYMStats(goal) get the partner suffix, so partner 2 reports this one
     * with _indosat appended.
     */
    public static final String FIRST_ENTER = "первый_Вход";

    public static final String OPENING_BUY_VIP_WINDOW = "открытие_окна_покупки";

    public static final String OK_BUY_VIP = "успешная_покупка_VIP";

    public static final String SUBSCRIBED_CLICK = "нажатие_на_подписку";

    public static final String UNSUBSCRIBED_CLICK = "нажатие_на_отписку";

    public static final String SENT_LIKES_VIA_SD_CARD = "отправлено_лайков_через_БЗ";

    public static final String SHOWN_SD_CARDS = "показано_карточек_БЗ";

    public static final String SENT_MSG = "отправ_сообщ";

    public static final String SUPPORT_SENT_MSG = "отправ_сообщ_в_поддержку";

    public static final String FULL_LOAD = "дошло_до_полной_загрузки";

    public static final String FULL_LOAD_VIP = "дошло_до_загрузки_c_VIP";

    public static final String INTRO_WINDOW = "окно_Интро";

    public static final String LOGIN_WINDOW = "окно_Логин";

    public static final String FB_WINDOW = "окно_Фейсбук";

    public static final String VK_WINDOW = "окно_Вконтакте";

    public static final String GENDER_WINDOW = "окно_Пол";

    public static final String AGE_WINDOW = "окно_Возраст";

    public static final String CITY_WINDOW = "окно_Город";

    public static final String NOT_SUPPORTED_DEVICE = "not_supported_device";

}
