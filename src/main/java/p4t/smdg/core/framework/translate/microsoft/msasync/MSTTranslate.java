package p4t.smdg.core.framework.translate.microsoft.msasync;

import java.net.HttpURLConnection;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;

/**
 * Translates one text; ok gets the XML answer.
 */
public class MSTTranslate extends MSTRequest
{
	private String mText = null;
	private String mToken = null;
	private String mFrom = null;
	private String mTo = null;

	public MSTTranslate(String pText, String pToken, String pFrom, String pTo, ITypedListener<String> pOk, IErrorListener pErr)
	{
		super(pOk, pErr);
		mText = pText;
		mToken = pToken;
		mFrom = pFrom;
		mTo = pTo;
	}

	@Override
	protected HttpURLConnection open() throws Exception
	{
		return get(SERVICE_URL + "Translate?text=" + encode(mText) + "&from=" + encode(mFrom) + "&to=" + encode(mTo)
				+ "&contentType=text/plain", mToken);
	}
}
