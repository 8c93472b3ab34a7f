/*
 * Keeps one pending purchase record (timestamp id, product, attempt) in a private preference file
 * and builds the purchase SMS from it. The helper saves the record before sending and polls with
 * its timestamp, and removeSmsObject ends the purchase. A second preference file holds a code
 * parsed from incoming SMS text, with calls to read and clear it. Real SMS are only sent when the
 * build is not a test build.
 */
package p4t.smdg.core.framework.money.purchases.indosat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.StringTokenizer;

import p4t.smdg.core.droid.sms.SMSManager;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.Strings;

public class IndosatSmsProcessor {
	private static final String NUM_TO = "98890";
	public static final int MAX_ATTEMPTS = 3;

	public static final String INCOMING_SMS_TOKEN = "SweetMatch";

	private static final String SMS_BASE_TEXT = "REG SWM3";
	private static final String SMS_UNSUBSCRIBE_TEXT = "UNREG SWM3";
	private static final String SMS_SUBSCRIBE_CODE = "SMS_SUBSCRIBE_CODE";
	private static final String SMS_SUBSCRIBE_DATA = "SMS_SUBSCRIBE_DATA";

	private static final String SMS_P4T_TEXT  = "smuid";
	private static final String SMS_TEXT_SPACE = " ";
	private static final String SMS_TEXT_LOW_LINE = "_";

	/**
	 * The old record is cleared first and the new one is written only if that succeeded; commit
	 * writes synchronously, so the return value is the real outcome.
	 */
	public static boolean saveSms(long ts, int product, int attempt){
		Out._l("sm_sms :: IndosatSmsHelper :: saveSms");
		boolean z = false;
		if(removeSmsObject()){
			Context tmpContext = UI.getUIContext();
			SharedPreferences tmpPrefs = tmpContext.getSharedPreferences(Sms.SMS_OBJECT, Context.MODE_PRIVATE);
			SharedPreferences.Editor tmpEditor = tmpPrefs.edit();
			tmpEditor.putInt(Sms.PRODUCT_ID, product);
			tmpEditor.putLong(Sms.UNIQUE_ID, ts);
			tmpEditor.putInt(Sms.ATTEMPT, attempt);
			z = tmpEditor.commit();
		}
		return z;
	}

	public static boolean removeSmsObject(){
		Out._l("sm_sms :: IndosatSmsHelper :: removeSmsObject");
		Context tmpContext = UI.getUIContext();
		SharedPreferences tmpPrefs = tmpContext.getSharedPreferences(Sms.SMS_OBJECT, Context.MODE_PRIVATE);
		SharedPreferences.Editor tmpEditor = tmpPrefs.edit();
		// Clearing the whole file drops all three keys at once.
		tmpEditor.clear();
		return tmpEditor.commit();
	}

	public static Sms getSms(){
		Context tmpContext = UI.getUIContext();
		SharedPreferences tmpPrefs = tmpContext.getSharedPreferences(Sms.SMS_OBJECT, Context.MODE_PRIVATE);
		Sms tmpSms = null;
		// A record counts as present only when the timestamp key exists; missing product or
		// attempt read as 0.
		if(tmpPrefs.contains(Sms.UNIQUE_ID)){
			tmpSms = new Sms();
			tmpSms.mUniqueId = tmpPrefs.getLong(Sms.UNIQUE_ID, -1);
			tmpSms.mProductId = tmpPrefs.getInt(Sms.PRODUCT_ID, 0);
			tmpSms.mAttempt = tmpPrefs.getInt(Sms.ATTEMPT, 0);
		}
		Out._l("sm_sms :: IndosatSmsHelper :: wasSms = " + ((tmpSms !=null ) ? true : false));
		return tmpSms;
	}

	/**
	 * Field names and the preference keys of the pending record; mUniqueId holds the timestamp in
	 * seconds.
	 */
	public static class Sms{
		public long mUniqueId;
		int mProductId;
		int mAttempt;
		static String SMS_OBJECT = "sms_transaction";
		static public String UNIQUE_ID = "unique_id";
		static String PRODUCT_ID = "product_id";
		static String ATTEMPT = "attempt";
	}

	protected static void sendPurchaseSms(long uniqueId, int product) {
		StringBuilder tmpSmsText = new StringBuilder();
		// For user 123, timestamp 1000 and product 23 the text is "REG SWM3 smuid_123_1000_23".
		tmpSmsText.append(SMS_BASE_TEXT).append(SMS_TEXT_SPACE).append(SMS_P4T_TEXT).append(SMS_TEXT_LOW_LINE);
		tmpSmsText.append(UserInfoManager.getInstance().getUserInfo().mUserID).append(SMS_TEXT_LOW_LINE).append(uniqueId);
		tmpSmsText.append(SMS_TEXT_LOW_LINE).append(product);

		String tmpSmsString = tmpSmsText.toString();
		Out._l("sm_sms :: IndosatSmsHelper :: sendPurchaseSms = " + tmpSmsString);
		if(!StartupVars.TEST_BUILD){
			SMSManager.sendSMS(NUM_TO, tmpSmsString);
		}
		if(StartupVars.WRITE_LOG){
			// With logging on, the user id and timestamp are kept as debug data whether or not the
			// SMS was sent.
			Out.addDebugData(UserInfoManager.getInstance().getUserInfo().mUserID + "_" + Long.toString(uniqueId));
		}
		tmpSmsText.setLength(0);
	}

	public static void sendUnsubscribeSms(){
		StringBuilder tmpSmsText = new StringBuilder();
		tmpSmsText.append(SMS_UNSUBSCRIBE_TEXT);

		String tmpSmsString = tmpSmsText.toString();
		Out._l("sm_sms :: IndosatSmsHelper :: sendPurchaseSms = " + tmpSmsString);
		if(!StartupVars.TEST_BUILD){
			SMSManager.sendSMS(NUM_TO, tmpSmsString);
		}
		tmpSmsText.setLength(0);
	}

	public static void parseIncomingSmsForCode(String sms){
		if( !Strings.nullOrZeroLen(sms) ){

			// Tokens are split on spaces; the one after a "VIP" token is checked for "code:".
			StringTokenizer tmpToken = new StringTokenizer(sms, " ");
			String tmpStr;
			while ( tmpToken.hasMoreTokens() ){
				tmpStr = tmpToken.nextToken();

				if(tmpStr.equals("VIP")){
					tmpStr = tmpToken.nextToken();
					if(tmpStr.contains("code:")){
						int tmpStart = "code:".length();
						// The first five characters are cut, so "code:AB12" stores "AB12"; this
						// assumes the token starts with the marker.
						String tmpCode = tmpStr.substring(tmpStart);
						saveCodeToLocale(tmpCode);
					}
				}
			}
		}
	}

	private static void saveCodeToLocale(String code){
		if(Strings.notNullOrZeroLen(code)){
			Out._l("sm_sms :: IndosatSmsHelper :: code = " + code);
			Context tmpContext = GeneralInfo.getInstance().getAppContext();

			SharedPreferences tmpPrefs = tmpContext.getSharedPreferences(SMS_SUBSCRIBE_DATA,Context.MODE_PRIVATE);
			SharedPreferences.Editor tmpEditor = tmpPrefs.edit();
			// The code is trimmed, and apply writes it asynchronously.
			tmpEditor.putString(SMS_SUBSCRIBE_CODE, code.trim());
			tmpEditor.apply();
		}
	}

	public static String getSmsCodeFromLocale(){
		Context tmpContext = GeneralInfo.getInstance().getAppContext();
		SharedPreferences tmpPrefs = tmpContext.getSharedPreferences(SMS_SUBSCRIBE_DATA,Context.MODE_PRIVATE);
		// Returns an empty string when no code has been saved.
		String tmpCode = tmpPrefs.getString(SMS_SUBSCRIBE_CODE, "");
		return tmpCode;
	}

	public static void clearCodeFromLocale(){
		Context tmpContext = GeneralInfo.getInstance().getAppContext();
		SharedPreferences tmpPrefs = tmpContext.getSharedPreferences(SMS_SUBSCRIBE_DATA,Context.MODE_PRIVATE);
		SharedPreferences.Editor tmpEditor = tmpPrefs.edit();
		// Clears the whole code file, not only the code key.
		tmpEditor.clear().apply();
	}
}
