/*
 * Maps language codes to the locale codes the app uses for its resources, and applies a chosen
 * locale to the application's resources. getDefaultLang picks either the fixed code or the device
 * language and runs it through getLocale. setNewLocale writes a code into the shared resource
 * configuration.
 */
package p4t.smdg.core.framework.utils.lang;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import p4t.smdg.R;
import p4t.smdg.core.framework.GeneralInfo;

public class LocaleHelper {

    /**
     * Read once when the class loads, so GeneralInfo must already hold the app context. A resource
     * value that is not an integer makes class initialisation fail with NumberFormatException.
     */
    public static final boolean ONE_LOCALE = Integer.parseInt(GeneralInfo.getInstance().getAppContext()
            .getString(R.string.one_locale)) > 0;

    public static final Map<String, String> mLocales = new HashMap<String, String>();

    static {
        mLocales.put("ru", "ru");
        mLocales.put("ru_RU", "ru");

        mLocales.put("en", "en");

        //Для индонезийского !!!
        mLocales.put("in", "id");
        mLocales.put("id", "id");
    }

    /**
     * Codes absent from the map pass through unchanged, e.g. "de" returns "de" while "ru_RU"
     * returns "ru".
     */
    public static String getLocale(final String language) {
        return mLocales.containsKey(language) ? mLocales.get(language) : language;
    }

    public static String getDefaultLang() {
        String tmpLang;
        if (ONE_LOCALE) {
            tmpLang = getLocale("in");
        } else {
            tmpLang = getLocale(Locale.getDefault().getLanguage());
        }
        return tmpLang;
    }

    public static void setNewLocale(final String locale) {
        final Resources tmpResources = GeneralInfo.getInstance().getAppContext().getResources();
        final DisplayMetrics tmpDisplayMetrics = tmpResources.getDisplayMetrics();
        final Configuration tmoConf = tmpResources.getConfiguration();
        // Lowercasing makes "ID" and "id" give the same Locale. updateConfiguration then applies
        // the changed configuration to the application-wide resources.
        tmoConf.locale = new Locale(locale.toLowerCase());
        tmpResources.updateConfiguration(tmoConf, tmpDisplayMetrics);
    }
}
