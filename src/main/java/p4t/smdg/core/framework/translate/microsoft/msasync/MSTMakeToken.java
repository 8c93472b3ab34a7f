package p4t.smdg.core.framework.translate.microsoft.msasync;

import java.net.HttpURLConnection;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;

/**
 * Asks for a translator access token; ok gets the JSON answer with access_token.
 */
public class MSTMakeToken extends MSTRequest
{
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private static final String SCOPE = "http://api.microsofttranslator.com";

	public MSTMakeToken(ITypedListener<String> pOk, IErrorListener pErr)
	{
		super(pOk, pErr);
	}

	@Override
	protected HttpURLConnection open() throws Exception
	{
		return post(TOKEN_URL, null, "application/x-www-form-urlencoded",
				"grant_type=client_credentials&client_id=" + encode(CLIENT_ID) + "&client_secret=" + encode(CLIENT_SECRET)
						+ "&scope=" + encode(SCOPE));
	}
}
