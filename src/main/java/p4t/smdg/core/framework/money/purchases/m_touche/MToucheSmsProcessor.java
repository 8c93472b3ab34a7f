/*
 * Stores at most one pending purchase SMS in the "sms_transaction" preferences file, and builds
 * and sends the purchase and unsubscribe SMS messages. The purchase helper writes the record
 * before sending, reads it back for status checks and clears it once the payment is settled.
 * Incoming SMS text can be scanned for a VIP code, which is kept in a separate preferences file
 * that callers read or clear.
 */
package p4t.smdg.core.framework.money.purchases.m_touche;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.StringTokenizer;

import p4t.smdg.core.droid.sms.SMSManager;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.Strings;

public class MToucheSmsProcessor {
    public static class Sms {
        /**
         * The preferences file name and the key names for the stored record; all three fields
         * share that one file.
         */
        static String SMS_OBJECT = "sms_transaction";
        public static String UNIQUE_ID = "unique_id";
        static String PRODUCT_ID = "product_id";
        static String ATTEMPT = "attempt";

        /**
         * Purchase start time in epoch seconds, which also serves as the SMS id.
         */
        public long mUniqueId;
        int mProductId;
        /**
         * Send attempt number, starting at 1 and compared against MAX_ATTEMPTS.
         */
        int mAttempt;
    }

    /* Параметры СМС смсок*/
    private static final String SMS_BASE_TEXT = "REG SWM3";
    private static final String SMS_UNSUBSCRIBE_TEXT = "UNREG SWM3";
    private static final String SMS_TEXT_LOW_LINE = "_";
    private static final String SMS_TEXT_SPACE = " ";
    private static final String SMS_P4T_TEXT = "smuid";
    private static final String NUM_TO = "93828";
    public static final String INCOMING_SMS_TOKEN = "SweetMatch";
    /**
     * Highest attempt number; the status check resends while the saved attempt is below it.
     */
    public static final int MAX_ATTEMPTS = 3;

    private static final String SMS_SUBSCRIBE_DATA = "SMS_SUBSCRIBE_DATA";
    private static final String SMS_SUBSCRIBE_CODE = "SMS_SUBSCRIBE_CODE";

    /**
     * Сохранение смс в память, если не удалось очистить прежнюю, то ничего не сохраняем.
     * */
    public static boolean saveSms(long ts, int product, int attempt) {
        Out._l("sm_sms :: MToucheSmsProcessor :: saveSms");
        boolean tmpIsSuccess = false;
        // Clearing first keeps a single record. If that commit fails, nothing is written and false
        // is returned.
        boolean tmpIsRemove = removeSmsObject();
        if (tmpIsRemove) {
            SharedPreferences tmpPrefs = UI
                    .getUIContext()
                    .getSharedPreferences(
                            MToucheSmsProcessor.Sms.SMS_OBJECT,
                            Context.MODE_PRIVATE
                    );
            Editor tmpEditor = tmpPrefs.edit();
            tmpEditor.putInt(MToucheSmsProcessor.Sms.PRODUCT_ID, product);
            tmpEditor.putLong(MToucheSmsProcessor.Sms.UNIQUE_ID, ts);
            tmpEditor.putInt(MToucheSmsProcessor.Sms.ATTEMPT, attempt);
            // commit writes synchronously and returns whether it succeeded; startPurchase uses
            // that result to decide whether to send.
            tmpIsSuccess = tmpEditor.commit();
        }
        return tmpIsSuccess;
    }

    public static boolean removeSmsObject() {
        Out._l("sm_sms :: MToucheSmsProcessor :: removeSmsObject");
        SharedPreferences tmpPrefs = UI
                .getUIContext()
                .getSharedPreferences(
                        MToucheSmsProcessor.Sms.SMS_OBJECT,
                        Context.MODE_PRIVATE
                );
        Editor tmpEditor = tmpPrefs.edit();
        // Clears the whole file, so all three fields are removed together.
        tmpEditor.clear();
        return tmpEditor.commit();
    }

    public static Sms getSms() {
        SharedPreferences tmpPrefs = UI
                .getUIContext()
                .getSharedPreferences(
                        MToucheSmsProcessor.Sms.SMS_OBJECT,
                        Context.MODE_PRIVATE
                );
        Sms tmpSms = null;
        // The unique id key alone decides whether a record exists; the defaults below matter only
        // if another field is missing.
        if (tmpPrefs.contains(Sms.UNIQUE_ID)) {
            tmpSms = new Sms();
            tmpSms.mUniqueId = tmpPrefs.getLong(Sms.UNIQUE_ID, -1);
            tmpSms.mProductId = tmpPrefs.getInt(Sms.PRODUCT_ID, 0);
            tmpSms.mAttempt = tmpPrefs.getInt(Sms.ATTEMPT, 0);
        }
        Out._l("sm_sms :: MToucheSmsHelper :: wasSms = " + (tmpSms != null));
        return tmpSms;
    }

    protected static void sendPurchaseSms(final long uniqueId, final int product) {
        StringBuilder tmpSmsText = new StringBuilder();
        // For example, user 42, unique id 1234 and product 23 give the base text, a space, then
        // smuid_42_1234_23. These are the same user and id the status request sends.
        tmpSmsText.append(SMS_BASE_TEXT)
                .append(SMS_TEXT_SPACE)
                .append(SMS_P4T_TEXT)
                .append(SMS_TEXT_LOW_LINE)
                .append(UserInfoManager.getInstance().getUserInfo().mUserID)
                .append(SMS_TEXT_LOW_LINE)
                .append(uniqueId)
                .append(SMS_TEXT_LOW_LINE)
                .append(product);
        String tmpSmsString = tmpSmsText.toString();
        Out._l("sm_sms :: MToucheSmsProcessor :: sendPurchaseSms = " + tmpSmsString);
        // Test builds skip the real send, and logging builds record userId_uniqueId as debug data.
        if (!StartupVars.TEST_BUILD) {
            SMSManager.sendSMS(NUM_TO, tmpSmsString);
        }
        if (StartupVars.WRITE_LOG) {
            Out.addDebugData(UserInfoManager.getInstance().getUserInfo().mUserID + "_" + Long.toString(uniqueId));
        }
        tmpSmsText.setLength(0);
    }

    public static void sendUnsubscribeSms() {
        StringBuilder tmpSmsText = new StringBuilder();
        tmpSmsText.append(SMS_UNSUBSCRIBE_TEXT);
        String tmpSmsString = tmpSmsText.toString();
        Out._l("sm_sms :: MToucheSmsProcessor :: sendPurchaseSms = " + tmpSmsString);
        if (!StartupVars.TEST_BUILD) {
            SMSManager.sendSMS(NUM_TO, tmpSmsString);
        }
        tmpSmsText.setLength(0);
    }

    public static void parseIncomingSmsForCode(String sms) {
        if (!Strings.nullOrZeroLen(sms)) {
            // Splits on spaces and looks for a "VIP" token followed by a token that carries the
            // code; for example, "VIP code:AB12" stores "AB12".
            StringTokenizer tmpToken = new StringTokenizer(sms, SMS_TEXT_SPACE);
            while (tmpToken.hasMoreTokens()) {
                // Each match overwrites the stored code, so the last one in the message wins.
                if (tmpToken.nextToken().equals("VIP") && tmpToken.hasMoreTokens()) {
                    String tmpStr = tmpToken.nextToken();
                    if (tmpStr.contains("code:")) {
                        // Drops the first five characters, the length of the "code:" marker.
                        String tmpCode = tmpStr.substring("code:".length());
                        saveCodeToLocale(tmpCode);
                    }
                }
            }
        }
    }

    private static void saveCodeToLocale(String code) {
        // Null or empty codes are ignored. Others are trimmed and written with apply, which
        // returns before the disk write completes.
        if (Strings.notNullOrZeroLen(code)) {
            Out._l("sm_sms :: MToucheSmsProcessor :: code = " + code);
            final Context tmpContext = GeneralInfo.getInstance().getAppContext();
            SharedPreferences tmpPrefs = tmpContext.getSharedPreferences(SMS_SUBSCRIBE_DATA, Context.MODE_PRIVATE);
            Editor tmpEditor = tmpPrefs.edit();
            tmpEditor.putString(SMS_SUBSCRIBE_CODE, code.trim());
            tmpEditor.apply();
        }
    }

    public static String getSmsCodeFromLocale() {
        final Context tmpContext = GeneralInfo.getInstance().getAppContext();
        SharedPreferences tmpPrefs = tmpContext.getSharedPreferences(SMS_SUBSCRIBE_DATA, Context.MODE_PRIVATE);
        // Returns an empty string when no code has been stored.
        return tmpPrefs.getString(SMS_SUBSCRIBE_CODE, "");
    }

    public static void clearCodeFromLocale() {
        final Context tmpContext = GeneralInfo.getInstance().getAppContext();
        SharedPreferences tmpPrefs = tmpContext.getSharedPreferences(SMS_SUBSCRIBE_DATA, Context.MODE_PRIVATE);
        Editor tmpEditor = tmpPrefs.edit();
        // Clears the whole code file.
        tmpEditor.clear();
        tmpEditor.apply();
    }
}
