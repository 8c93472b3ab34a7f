package p4t.smdg.core.framework.translate.microsoft.msasync;

import java.net.HttpURLConnection;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.framework.translate.microsoft.MSTTranslateHelper;

/**
 * Translates several texts in one request; ok gets the XML answer.
 */
public class MSTTranslateTextArray extends MSTRequest
{
	private String[] mTexts = null;
	private String mToken = null;
	private String mFrom = null;
	private String mTo = null;

	public MSTTranslateTextArray(String[] pTexts, String pToken, String pFrom, String pTo, ITypedListener<String> pOk, IErrorListener pErr)
	{
		super(pOk, pErr);
		mTexts = pTexts;
		mToken = pToken;
		mFrom = pFrom;
		mTo = pTo;
	}

	@Override
	protected HttpURLConnection open() throws Exception
	{
		// createXMLForTextArray throws past its limits; that goes to err.
		return post(SERVICE_URL + "TranslateArray", mToken, "text/xml", MSTTranslateHelper.createXMLForTextArray(mTexts, mFrom, mTo));
	}
}
