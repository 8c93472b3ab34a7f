package p4t.smdg.core.framework.translate.microsoft.msasync;

import java.net.HttpURLConnection;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;

/**
 * Detects the language of a text; ok gets the XML answer.
 */
public class MSTDetectLang extends MSTRequest
{
	private String mText = null;
	private String mToken = null;

	public MSTDetectLang(String pText, String pToken, ITypedListener<String> pOk, IErrorListener pErr)
	{
		super(pOk, pErr);
		mText = pText;
		mToken = pToken;
	}

	@Override
	protected HttpURLConnection open() throws Exception
	{
		return get(SERVICE_URL + "Detect?text=" + encode(mText), mToken);
	}
}
