/*
 * Translates one text or an array of texts into the device's default language using the Microsoft
 * translator async tasks. Each public translate call first resolves the source language. It uses
 * the language stored for the user if there is one, and otherwise sends a detection request and
 * stores its result. It then either hands the input back unchanged, when that language already
 * matches the device, or sends a translation request. Every request runs on
 * AsyncTask.SERIAL_EXECUTOR, so requests run one at a time in submission order. Once mIsDead is
 * set, the singleton ignores new work and most pending callbacks.
 */
package p4t.smdg.core.framework.translate;

import android.os.AsyncTask;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.framework.LocalDataManager;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.translate.microsoft.MSTToken;
import p4t.smdg.core.framework.translate.microsoft.MSTTranslateHelper;
import p4t.smdg.core.framework.translate.microsoft.msasync.MSTDetectLang;
import p4t.smdg.core.framework.translate.microsoft.msasync.MSTTranslate;
import p4t.smdg.core.framework.translate.microsoft.msasync.MSTTranslateTextArray;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.core.framework.utils.lang.LocaleHelper;

public class TranslateManager implements IDestructible
{

	private static final String USER_ID_LANG = "USER_ID_LANG";

	/**
	 * Created lazily on the first getInstance call and shared by all callers afterwards.
	 */
	private static TranslateManager mInstance = null;
	public static TranslateManager getInstance()
	{
		if (mInstance == null) {
			mInstance = new TranslateManager();
		}
		return mInstance;
	}

	/**
	 * Only stopAndDestruct sets this flag, and nothing clears it, so a destroyed singleton stays
	 * inert for the rest of the process.
	 */
	private boolean mIsDead = false;

	@Override
	public void stopAndDestruct()
	{
		if (!mIsDead) {
			mIsDead = true;
		}
	}



	/**
	 * Reads the language stored for userID, then always fetches a token before deciding. An empty
	 * stored language triggers MSTDetectLang, whose XML reply is reduced to its first text node,
	 * stored for the user and passed on. Token and detection failures go to tmpOnErr.
	 */
	private void detectLang(final String text, final String userID, final ITypedListener<String> listener, final IErrorListener tmpOnErr)
	{
		if (!mIsDead) {
			getUserLang(userID, new ITypedListener<String>() {
				@Override
				public void onCall(final String lang) {
					// The token is requested even when a stored language exists. A token failure
					// therefore reports through tmpOnErr instead of returning the stored language.
					MSTToken.get(new ITypedListener<String>() {
						@Override
						public void onCall(final String token) {
							if (!mIsDead) {
								if (Strings.nullOrZeroLen(lang)) {
									new MSTDetectLang(text, token, new ITypedListener<String>() {
										@Override
										public void onCall(final String lang) {
											// If the reply cannot be parsed, this is null, and
											// null is both stored and passed to the listener.
											final String tmpLang = MSTTranslateHelper.parseXmlForLang(lang);
											saveUserLang(userID, tmpLang);
											if (listener != null) {
												listener.onCall(tmpLang);
											}
										}
									}, tmpOnErr).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
								}
								else {
									if (listener != null) {
										listener.onCall(lang);
									}
								}
							}
						}
					}, tmpOnErr);
				}
			});
		}
	}

	private void saveUserLang(final String userID, final String lang)
	{
		if (!mIsDead) {
			LocalDataManager.writeString(userID, lang, USER_ID_LANG);
		}
	}

	private void getUserLang(final String userID, final ITypedListener<String> listener)
	{
		if (!mIsDead) {
			LocalDataManager.readString(USER_ID_LANG, userID, listener);
		}
	}

	/**
	 * Takes the cached token as is, without checking its age. In translate this runs only after
	 * detectLang has just received a non-empty token from MSTToken.
	 */
	private void translateFromTo(final String text, final String from, final String to,
															 final ITypedListener<String> listener, final IErrorListener tmpOnErr)
	{
		if (!mIsDead) {
			final ITypedListener<String> tmpOnOK = new ITypedListener<String>() {
				@Override
				public void onCall(final String stringResult) {
					if (!mIsDead) {
						if (listener != null) {
							// The translation reply is reduced the same way as a detection reply:
							// its first text node becomes the translated text.
							listener.onCall(MSTTranslateHelper.parseXmlForLang(stringResult));
						}
					}
				}
			};
			new MSTTranslate(text, MSTToken.get(), from, to, tmpOnOK, tmpOnErr)
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
		}
	}

	/**
	 * Sends the whole array in one request. The reply is parsed into one entry per TranslatedText
	 * element, or null when it contains an error element or no entries.
	 */
	private void translateFromTo(final String[] texts, final String from, final String to,
															 final ITypedListener<String[]> listener, final IErrorListener tmpOnErr)
	{
		if (!mIsDead) {
			final ITypedListener<String> tmpOnOK = new ITypedListener<String>() {
				@Override
				public void onCall(final String stringResult) {
					if (!mIsDead) {
						if (listener != null) {
							listener.onCall(MSTTranslateHelper.parseXmlForTranslatedTextArray(stringResult));
						}
					}
				}
			};
			new MSTTranslateTextArray(texts, MSTToken.get(), from, to, tmpOnOK, tmpOnErr)
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
		}
	}






	/**
	 * A null or empty text produces no callback at all. ok is called without a null check, so it
	 * must be non-null. Only the trimmed text is sent for translation, but the untrimmed text is
	 * returned when the languages already match.
	 */
	public void translate(final String text, final String userID, final ITypedListener<String> ok, final IErrorListener er)
	{
		if (Strings.notNullOrZeroLen(text)) {
			detectLang(text, userID, new ITypedListener<String>() {
				@Override
				public void onCall(final String lang) {
					final String tmpDefLang = LocaleHelper.getDefaultLang();
					// The detected code is mapped through LocaleHelper.getLocale before comparing,
					// so the code returned by detection and the device's default are compared in
					// the same form.
					if (tmpDefLang.equals(LocaleHelper.getLocale(lang))) {
						// message lang equals to device lang -> just send back without translate
						ok.onCall(text);
					}
					else {
						translateFromTo(text.trim(), lang, tmpDefLang, new ITypedListener<String>() {
							@Override
							public void onCall(final String translatedText) {
								ok.onCall(translatedText);
							}
						}, er);
					}
				}
			}, er);
		}
	}

	/**
	 * Detects the language of the longest non-null element only and applies it to the whole array.
	 * For example, ["hi", null, "hello there"] detects from index 2. If every element is null,
	 * index 0 (null) is passed to detection.
	 */
	public void translate(final String[] text, final String userID, final ITypedListener<String[]> ok, final IErrorListener er)
	{
		if (text != null && text.length > 0) {
			String tmpString = "";
			int tmpLongestStringPos = 0;
			for (int i = 0; i < text.length; i++) {
				// The strict > keeps the earliest of equally long strings. Skipping nulls here
				// avoids calling length() on them.
				if (text[i] != null && text[i].length() > tmpString.length()) {
					tmpLongestStringPos = i;
					tmpString = text[i];
				}
			}
			detectLang(text[tmpLongestStringPos], userID, new ITypedListener<String>() {
				@Override
				public void onCall(final String lang) {
					final String tmpDefLang = LocaleHelper.getDefaultLang();
					if (tmpDefLang.equals(LocaleHelper.getLocale(lang))) {
						// message lang equals to device lang -> just send back without translate
						ok.onCall(text);
					}
					else {
						translateFromTo(text, lang, tmpDefLang, new ITypedListener<String[]>() {
							@Override
							public void onCall(final String[] translatedText) {
								ok.onCall(translatedText);
							}
						}, er);
					}
				}
			}, er);
		}
	}










}
