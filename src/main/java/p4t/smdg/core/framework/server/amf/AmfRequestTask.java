/*
 * Sends one named server call as a POST on a background thread and routes the outcome to a success
 * callback or a retry and error path. doInBackground stores the arguments, arms a 30-second timer
 * on the main handler, and builds a new HTTP client. postToURL then leaves either the response
 * body or a one-element JSON error array in mResult, with a code in mWasError. onPostExecute
 * passes mResult to callbackListener on success and otherwise calls retry. If the timer fires
 * first, it shuts the client down, records code 4, calls retry itself and cancels the task.
 */
package p4t.smdg.core.framework.server.amf;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.utils.lang.TextUtils;
import p4t.smdg.modules.auth.AuthManager;

public class AmfRequestTask extends AsyncTask {

	private String gate = null;
	/**
	 * Attempts already made, carried in from the previous task; retry increments it and compares
	 * it with AmfInterface.MAX_ATTEMPTS_NUM.
	 */
	private int retryCounter = 0;
	private int mWasError = 0; // 0 - NONE, 1 - HTTP STATUS ERROR, 2 - ERROR EXCEPTION, 3 - STREAM READ ERROR, 4 - AMF TIMEOUT
	/**
	 * Holds the response body on success, or a JSON array string with one error object; whichever
	 * listener runs receives this value.
	 */
	private String mResult = null;
	private boolean mToTop = false;
	private IListener callbackListener;
	private IErrorListener errorListener;
	/**
	 * Lets the anonymous timer runnable cancel this task.
	 */
	private AmfRequestTask mSelf = null;

	private String mAmfRequestName;

	// 30 seconds timeout
	private static final long AMF_TIMEOUT = 30 * 1000;

	/**
	 * Posted on the main handler by doInBackground and removed when the status line arrives, so it
	 * only runs if the request stalls for AMF_TIMEOUT.
	 */
	private Runnable tmpTimerRunnable = new Runnable() {
		@Override
		public void run() {

			// Shutting down the connection manager closes the connection that the background
			// thread is blocked on.
			stopHttpClient();

			stopAmfTimeoutTimer();

			JSONObject tmpErrJsonObject = new JSONObject();
			// 9001 marks a timeout, next to 9000 for a failed stream read.
			tmpErrJsonObject.put("status_code", 9001);
			tmpErrJsonObject.put("reason", "Amf TimeoutException");
			JSONArray tmpJsonArray = new JSONArray();
			tmpJsonArray.add(tmpErrJsonObject);

			mResult = tmpJsonArray.toString();
			mWasError = 4;
			// The task is cancelled on the next line, and AsyncTask then skips onPostExecute, so
			// retry has to start here.
			retry(mArgs);
			mSelf.cancel(true);
		}
	};

	/**
	 * Written on the background thread in doInBackground and read on the main thread by the timer
	 * and onPostExecute.
	 */
	private volatile Object[] mArgs = null;

	/**
	 * Kept so stopHttpClient can shut down this task's client from either the timer or postToURL.
	 */
	private DefaultHttpClient mHttpClient = null;

	/**
	 * Set by the first retry call, so a timeout and onPostExecute cannot both schedule a retry or
	 * both report an error.
	 */
	private boolean mRetryCalled = false;

	private AmfInterface amfInterface;

	protected AmfRequestTask(String requestName, boolean toTop, String gate,
			IListener callbackListener, IErrorListener errorListener, AmfInterface amfInterface, int retryCounter) {

		this.callbackListener = callbackListener;
		this.errorListener = errorListener;
		this.mAmfRequestName = requestName;
		this.amfInterface = amfInterface;
		this.gate = gate;
		this.retryCounter = retryCounter;

		this.mToTop = toTop;

		mSelf = this;
	}

	private void stopAmfTimeoutTimer() {
		if (GeneralInfo.getInstance().getMainHandler() != null)
			GeneralInfo.getInstance().getMainHandler().removeCallbacks(tmpTimerRunnable);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	};

	@Override
	protected void onPostExecute(Object o) {
		super.onPostExecute(o);

		// Any recorded error code, or a missing result, goes to retry instead of the success
		// callback.
		if (mWasError > 0 || mResult == null) {
			retry(mArgs);
		} else {
			if (callbackListener != null) {
				callbackListener.onCall(mResult);
			}
		}
	};

	@Override
	protected Object doInBackground(Object... args) {
		mArgs = args;
		// The timer starts once the arguments are stored. Without a main handler no timer is
		// posted, and only the HTTP client timeouts limit the request.
		if (GeneralInfo.getInstance().getMainHandler() != null)
			GeneralInfo.getInstance().getMainHandler().postDelayed(tmpTimerRunnable, AMF_TIMEOUT);
		// postToURL returns nothing useful; the outcome travels through mResult and mWasError.
		postToURL(getThreadSafeClient(), args);
		return null;
	}

	private Object postToURL(DefaultHttpClient httpClient, Object... args) {
		HttpResponse tmpResponse = null;
		try {
			String tmpUserId = GeneralInfo.getInstance().getUserID();
			String tmpSig = AuthManager.AUTH_KEY;

			String tmpAuthParams = tmpUserId + "," + tmpSig;

			// The user ID goes in the query string, and the user ID plus auth key pair goes in the
			// cookies.
			HttpPost tmpPostRequest = new HttpPost(gate + "?userID=" + tmpUserId);
			String tmpCookie = "isMobile=1" + ";" + "cred=" + tmpAuthParams;
			tmpPostRequest.setHeader(new BasicHeader("Cookie", tmpCookie));

			BasicCookieStore tmpCookieStore = new BasicCookieStore();

			BasicClientCookie tmpBCookie = new BasicClientCookie("cred", tmpAuthParams);

			tmpBCookie.setPath("/");

			BasicClientCookie tmpBCookie2 = new BasicClientCookie("isMobile", "1");

			tmpBCookie.setPath("/");
			tmpBCookie2.setPath("/");

			tmpCookieStore.addCookie(tmpBCookie);
			tmpCookieStore.addCookie(tmpBCookie2);

			// Each request gets a new store holding only these two cookies.
			httpClient.setCookieStore(tmpCookieStore);

			StringBuilder tmpTotalOutput = new StringBuilder();
			InputStreamReader tmpInputStreamReader = null;
			BufferedReader tmpBufferedReader = null;

			// set method name and parameters

			// encode params
			String tmpData = "/";
			// Each argument becomes one path segment. For name "proj.sm.buyKiss" and arguments
			// ("abc d", 5, null), with 5 judged numeric, the body is
			// proj.sm.buyKiss/abc+d/"5"/null.
			if (args != null) {
				if (args.length > 0) {
					for (int i = 0; i < args.length; i++) {
						if (args[i] != null) {
							// numbers are quoted, not encoded
							if (TextUtils.isNumeric(args[i])) {
								tmpData += "\"" + args[i].toString() + "\"";
							} else {
								// encode strings
								tmpData += URLEncoder.encode(
										args[i].toString(), "UTF-8");
							}
						} else {
							tmpData += "null";
						}

						if (i < (args.length - 1)) {
							tmpData += "/";
						}
					}
				} else {
					// An empty argument array leaves the request name alone, with no slash.
					tmpData = "";
				}
			} else {
				// A null argument array sends the name followed by /null.
				tmpData += "null";
			}

			tmpData = mAmfRequestName + tmpData;

			StringEntity tmpInput = new StringEntity(tmpData);
			tmpInput.setContentType("application/json");

			tmpPostRequest.setEntity(tmpInput);

			tmpResponse = httpClient.execute(tmpPostRequest);

			int tmpStatusCode = tmpResponse.getStatusLine().getStatusCode();

			// The timer stops once the status line arrives, so a slow body read is then limited
			// only by the socket timeout.
			stopAmfTimeoutTimer();

			if (tmpStatusCode != 200) {
				JSONObject tmpErrJsonObject = new JSONObject();
				tmpErrJsonObject.put("status_code", tmpResponse
						.getStatusLine().getStatusCode());
				tmpErrJsonObject.put("reason", tmpResponse.getStatusLine()
						.getReasonPhrase());

				JSONArray tmpJsonArray = new JSONArray();
				tmpJsonArray.add(tmpErrJsonObject);

				mResult = tmpJsonArray.toString();
				mWasError = 1;
			} else {
				try {
					tmpInputStreamReader = new InputStreamReader(tmpResponse
							.getEntity().getContent());
					tmpBufferedReader = new BufferedReader(
							tmpInputStreamReader);
					String tmpOutput;
					// readLine drops line breaks, so a multi-line body is joined without
					// separators.
					while ((tmpOutput = tmpBufferedReader.readLine()) != null) {
						tmpTotalOutput.append(tmpOutput);
					}
				} catch (Exception tmpEx) {
					Out.err(tmpEx);
					JSONObject tmpErrJsonObject = new JSONObject();
					tmpErrJsonObject.put("status_code", 9000);
					tmpErrJsonObject.put("reason", "Interrupted while reading stream");

					JSONArray tmpJsonArray = new JSONArray();
					tmpJsonArray.add(tmpErrJsonObject);

					mResult = tmpJsonArray.toString();
					mWasError = 3;
				} finally {
					if (tmpInputStreamReader != null) {
						try {
							tmpInputStreamReader.close();
						} catch (Exception e) {
							Out.err(e);
						}
					}
					
					if (tmpBufferedReader != null) {
						try {
							tmpBufferedReader.close();
						} catch (Exception e) {
							Out.err(e);
						}
					}
				}

				// The body is stored only if reading succeeded and the timer has not cancelled the
				// task, so a late response does not overwrite the timeout error.
				if (mWasError == 0 && !isCancelled()) {
					mResult = tmpTotalOutput.toString();
				}
				tmpTotalOutput.setLength(0);
			}
		} catch (Exception tmpEx) {

			JSONObject tmpErrJsonObject = new JSONObject();
			// Failures while building or executing the request get code 2 and store the message
			// under the EXCEPTION key instead of status_code.
			tmpErrJsonObject.put("EXCEPTION", tmpEx.getMessage());

			JSONArray tmpJsonArray = new JSONArray();
			tmpJsonArray.add(tmpErrJsonObject);

			mResult = tmpJsonArray.toString();
			mWasError = 2;

			Out.err(tmpEx);
		} finally {
			// Runs on every path: the timer is removed, the client is shut down, and the response
			// entity is consumed.
			Out._l("sm_rc :: AmfRequestTask :: FINALLY !");

			stopAmfTimeoutTimer();
			
			stopHttpClient();

			if (tmpResponse != null) {
				if (tmpResponse.getEntity() != null) {
					try {
						tmpResponse.getEntity().consumeContent();
					} catch (IOException ignore) {
					}
				}
			}
		}

		return null;
	}

	/**
	 * The first client only supplies default params and a scheme registry. The returned client
	 * uses a pooled manager capped at one connection, with connect, socket and pool-wait timeouts
	 * all set to 30000 ms. Each call replaces mHttpClient.
	 */
	private DefaultHttpClient getThreadSafeClient() {

		DefaultHttpClient tmpHttpClient = new DefaultHttpClient();
		ClientConnectionManager tmpMgr = tmpHttpClient.getConnectionManager();
		HttpParams tmpParams = tmpHttpClient.getParams();
		// Sends the POST body at once instead of waiting for a 100-continue reply.
		HttpProtocolParams.setUseExpectContinue(tmpParams, false);

		HttpConnectionParams.setConnectionTimeout(tmpParams,
				(int) AMF_TIMEOUT);

		HttpConnectionParams.setSoTimeout(tmpParams, (int) AMF_TIMEOUT);

        ConnManagerParams.setMaxTotalConnections(tmpParams, 1);
		ConnManagerParams.setTimeout(tmpParams, AMF_TIMEOUT);

		mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(tmpParams,
				tmpMgr.getSchemeRegistry()), tmpParams);

		return mHttpClient;
	}

	private void stopHttpClient() {
		if (mHttpClient != null) {
			if (mHttpClient.getConnectionManager() != null) {
				mHttpClient.getConnectionManager().shutdown();
			}
		}
	}

	private void retry(final Object... args) {
		if (!mRetryCalled) {
			mRetryCalled = true;

			retryCounter++;
			// With retryCounter 0 the next attempt is 1 and waits 2000 ms; from 1 it becomes 2 and
			// waits 4000 ms. Once the count reaches MAX_ATTEMPTS_NUM, errorListener receives the
			// last mResult.
			if (retryCounter < AmfInterface.MAX_ATTEMPTS_NUM) {
				Out._l("sm_rc :: AmfRequestTask :: retry  = " + retryCounter);
				if (GeneralInfo.getInstance().getMainHandler() != null) {
					GeneralInfo.getInstance().getMainHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							amfInterface.retryRequest(mAmfRequestName, mToTop, callbackListener, errorListener, retryCounter, args);
						}
					}, retryCounter * 2 * 1000);
				} else {
					// Without a main handler, the retry starts immediately on the current thread.
					amfInterface.retryRequest(mAmfRequestName, mToTop, callbackListener, errorListener, retryCounter, args);
				}
			} else {
				Out._l("sm_rc :: AmfRequestTask :: errorListener ");
				if (errorListener != null) {
					errorListener.onError(mResult);
				}
			}
		}
	}

}
