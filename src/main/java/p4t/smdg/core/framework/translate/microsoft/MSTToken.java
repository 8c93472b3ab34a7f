/*
 * Caches one access token in static fields together with the time it was stored. check treats the
 * token as valid while it is non-empty and less than seven minutes old. The listener form of get
 * hands out the cached token, or requests a new one via MSTMakeToken, reads access_token from the
 * JSON reply and then calls the listener or the error listener. The no-argument get returns
 * whatever is stored, without checking its age.
 */
package p4t.smdg.core.framework.translate.microsoft;

import android.os.AsyncTask;

import net.sf.json.JSONObject;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.translate.microsoft.msasync.MSTMakeToken;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;

public class MSTToken
{

	/**
	 * 420000 ms = 7 × 60 × 1000.
	 */
	private static final long TOKEN_TIMESTAMP_LIFE_MS_LIMIT = 420000; // 7 min

	private static String mToken;
	private static long mTokenTimeStamp = 0;
	/**
	 * A timestamp of 0 means set has never been called.
	 */
	public static boolean check() {
		Out._l("sm_mstran :: MSTToken :: check mToken seconds " +
									 (System.currentTimeMillis() - mTokenTimeStamp) + " of " + TOKEN_TIMESTAMP_LIFE_MS_LIMIT + " left");
		return mTokenTimeStamp != 0 && System.currentTimeMillis() - mTokenTimeStamp < TOKEN_TIMESTAMP_LIFE_MS_LIMIT &&
					 Strings.notNullOrZeroLen(mToken);
	}
	public static void set(final String token)
	{
		mTokenTimeStamp = System.currentTimeMillis();
		mToken = token;
	}
	public static String get()
	{
		return mToken;
	}
	/**
	 * On a cache hit with a null listener, nothing is called.
	 */
	public static void get(final ITypedListener<String> listener, final IErrorListener errorListener)
	{
		if (check()) {
			if (listener != null && Strings.notNullOrZeroLen(mToken)) {
				listener.onCall(mToken);
			}
		}
		else {

			// Drops any error arguments and calls errorListener with none.
			final IErrorListener tmpOnErr = new IErrorListener()
			{
				@Override
				public void onError(final Object... args) {
					if (errorListener != null) {
						errorListener.onError();
					}
				}
			};
			final ITypedListener<String> tmpOnOK = new ITypedListener<String>()
			{
				@Override
				public void onCall(final String stringResult) {
					try {
						// throws if the server answer is not valid JSON
						final JSONObject tmpJSON = JSONObject.fromObject(stringResult);
						// set runs even when access_token is missing or empty and resets the
						// timestamp. Because the token is empty, check still fails, so the next
						// call requests again.
						MSTToken.set(SMJsonObject.optSafeString(tmpJSON, "access_token"));
						if (listener != null && Strings.notNullOrZeroLen(mToken)) {
							listener.onCall(mToken);
						}
						else if (!Strings.notNullOrZeroLen(mToken) && errorListener != null) {
							errorListener.onError();
						}
					}
					catch (final Exception e) {
						// A reply that is not valid JSON is reported as a warning, with the raw
						// reply, before the error listener runs.
						GeneralInfo.getInstance().sendWarning(
								 new Exception("Wrong result from ms translate server = " + stringResult), false);
						if (errorListener != null) {
							errorListener.onError();
						}
					}
				}
			};

			new MSTMakeToken(tmpOnOK, tmpOnErr).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);

		}
	}
}
