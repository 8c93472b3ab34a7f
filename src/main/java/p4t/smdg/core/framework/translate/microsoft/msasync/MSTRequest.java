package p4t.smdg.core.framework.translate.microsoft.msasync;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.utils.Out;

/**
 * One HTTP call to the translator: the body goes to ok on the main thread, any failure to err.
 */
abstract class MSTRequest extends AsyncTask<Void, Void, String>
{
	static final String TOKEN_URL = "https://datamarket.accesscontrol.windows.net/v2/OAuth2-13";
	static final String SERVICE_URL = "http://api.microsofttranslator.com/V2/Http.svc/";

	private ITypedListener<String> mOk = null;
	private IErrorListener mErr = null;
	private Exception mError = null;

	protected MSTRequest(ITypedListener<String> pOk, IErrorListener pErr)
	{
		mOk = pOk;
		mErr = pErr;
	}

	/**
	 * Opens the connection and sends what the call needs.
	 */
	protected abstract HttpURLConnection open() throws Exception;

	protected static String encode(String pText) throws Exception
	{
		return URLEncoder.encode(pText, "UTF-8");
	}

	protected static HttpURLConnection get(String pUrl, String pToken) throws Exception
	{
		HttpURLConnection tmpConnection = (HttpURLConnection) new URL(pUrl).openConnection();
		tmpConnection.setRequestProperty("Authorization", "Bearer " + pToken);
		return tmpConnection;
	}

	protected static HttpURLConnection post(String pUrl, String pToken, String pContentType, String pBody) throws Exception
	{
		HttpURLConnection tmpConnection = (HttpURLConnection) new URL(pUrl).openConnection();
		if (pToken != null) tmpConnection.setRequestProperty("Authorization", "Bearer " + pToken);
		tmpConnection.setRequestMethod("POST");
		tmpConnection.setRequestProperty("Content-Type", pContentType);
		tmpConnection.setDoOutput(true);
		OutputStream tmpOut = tmpConnection.getOutputStream();
		tmpOut.write(pBody.getBytes("UTF-8"));
		tmpOut.close();
		return tmpConnection;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		try {
			HttpURLConnection tmpConnection = open();
			try {
				if (tmpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new Exception("HTTP " + tmpConnection.getResponseCode());
				}
				InputStream tmpIn = tmpConnection.getInputStream();
				ByteArrayOutputStream tmpBody = new ByteArrayOutputStream();
				byte[] tmpBuffer = new byte[4096];
				int tmpRead;
				while ((tmpRead = tmpIn.read(tmpBuffer)) != -1) tmpBody.write(tmpBuffer, 0, tmpRead);
				tmpIn.close();
				return tmpBody.toString("UTF-8");
			}
			finally {
				tmpConnection.disconnect();
			}
		}
		catch (Exception e) {
			Out.err(e);
			mError = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String pResult)
	{
		if (mError != null) {
			if (mErr != null) mErr.onError(mError);
		}
		else if (mOk != null) {
			mOk.onCall(pResult);
		}
	}
}
