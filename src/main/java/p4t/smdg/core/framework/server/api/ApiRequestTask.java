/*
 * Sends one HTTPS request off the calling thread and reports the reply on the main thread.
 * ApiRequestBufferObject.setTask fills url, params, nvPairs, method and the listeners before the
 * task is executed. doInBackground picks GET or POST by method. Both read the whole body as one
 * string on a 2xx status; otherwise they build a small JSON error string and set wasError.
 * onPostExecute then passes that string to the error listener or the callback listener.
 */
package p4t.smdg.core.framework.server.api;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.sf.json.JSONObject;

import org.apache.http.NameValuePair;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.server.api.ApiInterface.RequestMethod;
import p4t.smdg.core.framework.server.api.ApiInterface.RequestType;

public class ApiRequestTask extends AsyncTask implements IApiRequestTask
{
	private static final String		TAG				= "server";
	private final ApiInterface		apiInterface;
	private String			url				= null;
	private IListener		callbackListener;
	private IErrorListener	errorListener;
	private RequestType		type;

	/**
	 * Set to 1 on a non-2xx status or an exception. This routes the result to the error
	 * listener.
	 */
	private int				wasError		= 0;
	private List<NameValuePair>	nvPairs			= null;

	private String			params;
	private RequestMethod		method;
	/**
	 * Response code of the most recent request, set by both doGetRequest and doPostRequest.
	 */
	int						http_status;

	/**
	 * AsyncTask runs this on the main thread with the value doInBackground returned; if the
	 * listener for the chosen branch is null, the result is dropped.
	 */
	@Override
	protected void onPostExecute(Object filesM)
	{
		super.onPostExecute(filesM);
		// wasError is set only by the request methods and never cleared, which matches AsyncTask
		// allowing each instance to execute once.
		if (wasError > 0)
		{
			if (getErrorListener() != null)
			{
				getErrorListener().onError(filesM);
			}
		}
		else
		{
			if (getCallbackListener() != null)
			{
				getCallbackListener().onCall(filesM);
			}
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	protected ApiRequestTask(ApiInterface mApiInterface)
	{
		apiInterface = mApiInterface;
	}

	/**
	 * A method other than GET or POST, including null, returns null with wasError still 0, so the
	 * callback listener receives null.
	 */
	@Override
	protected Object doInBackground(Object... mParams)
	{
		Object result = null;
		if (method == RequestMethod.GET)
		{
			result = doGetRequest();
		}
		else if (method == RequestMethod.POST)
		{
			result = doPostRequest();
		}
		return result;
	}

	enum ExpectedType
	{
		JSON
	}

	private Object doGetRequest()
	{
		HttpsURLConnection connection = null;
		String response = null;
		try
		{
			// No separator is added between url and params, so params must supply its own path or
			// query text: url "X" with params "?a=1" requests "X?a=1".
			String uri_str = url + params;
			URL uri = new URL(uri_str);
			// The cast needs an https URL; other schemes throw here and end in the EXCEPTION
			// reply.
			connection = (HttpsURLConnection) uri.openConnection();
			connection.setReadTimeout(10000 /* milliseconds */);
			connection.setConnectTimeout(30000 /* milliseconds */);
			connection.setRequestMethod("GET");
			connection.connect();

			InputStream response_stream = null;
			InputStreamReader response_stream_reader = null;
			BufferedReader response_stream_reader_buffered_reader = null;
			try
			{
				http_status = connection.getResponseCode();
				// Integer division keeps the first digit: 200 or 204 give 2 and are read; 404
				// gives 4 and becomes {"API_CONNECTION_ERROR":404} without the body being read.
				if (http_status / 100 != 2)
				{
					JSONObject tmpJsonObject = new JSONObject();
					tmpJsonObject.put("API_CONNECTION_ERROR", http_status);
					response = tmpJsonObject.toString();
					wasError = 1;
				}
				else
				{
					response_stream = connection.getInputStream();
					response_stream_reader = new InputStreamReader(response_stream);
					StringBuilder builder = new StringBuilder();
					response_stream_reader_buffered_reader = new BufferedReader(response_stream_reader);
					String inputStr;
					// readLine drops line breaks, so a multi-line body is joined into one line.
					while ((inputStr = response_stream_reader_buffered_reader.readLine()) != null)
					{
						builder.append(inputStr);
					}
					response = builder.toString();
					builder.setLength(0);
				}
			}
			finally
			{
				// Each stream is closed in its own try so that one failed close does not stop the
				// others.
				if (response_stream != null)
					try
					{
						response_stream.close();
					}
					catch (Exception e)
					{
						Out.err(e);
					}
				if (response_stream_reader != null)
					try
					{
						response_stream_reader.close();
					}
					catch (Exception e)
					{
						Out.err(e);
					}
				if (response_stream_reader_buffered_reader != null)
					try
					{
						response_stream_reader_buffered_reader.close();
					}
					catch (Exception e)
					{
						Out.err(e);
					}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a malformed URL, a failed connect or a failed read, gives
			// {"EXCEPTION": message}.
			wasError = 1;
			JSONObject tmpJsonObject = new JSONObject();
			tmpJsonObject.put("EXCEPTION", e.getMessage());
			response = tmpJsonObject.toString();
			Out.err(e);
		}
		finally
		{
			// Runs on success and failure alike, releasing the connection after the reply has been
			// read or replaced.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Sends nvPairs as a URL-encoded form body to url unchanged, with params unused, then reads
	 * the reply as doGetRequest does, with the same status and exception handling.
	 */
	private String doPostRequest()
	{
		HttpsURLConnection connection = null;
		OutputStream response_stream = null;
		BufferedWriter response_stream_writer = null;

		InputStream response_stream_in = null;
		InputStreamReader response_stream_reader = null;
		BufferedReader response_stream_reader_buffered_reader = null;

		String response = null;
		// Logs the encoded body before sending; the checked encoding exception from getQuery is
		// only logged here.
		try
		{
			Out._l(this, "sm_vk", getQuery(nvPairs), "ApiRequestTask :: doPostRequest :: query ");
		}
		catch (UnsupportedEncodingException e)
		{
			Out.err(e);
		}
		try
		{
			URL uri = new URL(url);
			connection = (HttpsURLConnection) uri.openConnection();
			connection.setReadTimeout(10000 /* milliseconds */);
			connection.setConnectTimeout(30000 /* milliseconds */);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.connect();

			// A failure while writing the body is only logged; the method still goes on to read
			// the status code.
			try
			{
				response_stream = connection.getOutputStream();
				response_stream_writer = new BufferedWriter(new OutputStreamWriter(response_stream, "UTF-8"));
				response_stream_writer.write(getQuery(nvPairs));
				// the underlying stream is closed first below, so push the buffered body out now
				response_stream_writer.flush();
			}
			catch (Exception e)
			{
				Out.err(e);
			}
			finally
			{
				if (response_stream != null)
					try
					{
						response_stream.flush();
						response_stream.close();
					}
					catch (Exception e)
					{
						Out.err(e);
					}
				if (response_stream_writer != null)
					try
					{
						response_stream_writer.flush();
						response_stream_writer.close();
					}
					catch (Exception e)
					{
						Out.err(e);
					}
			}
			// Same 2xx test as doGetRequest: for example, 201 is read, while 500 yields
			// {"API_CONNECTION_ERROR":500}.
			http_status = connection.getResponseCode();
			if (http_status / 100 != 2)
			{
				JSONObject tmpJsonObject = new JSONObject();
				tmpJsonObject.put("API_CONNECTION_ERROR", http_status);
				response = tmpJsonObject.toString();
				wasError = 1;
			}
			else
			{
				try
				{
					response_stream_in = connection.getInputStream();
					response_stream_reader = new InputStreamReader(response_stream_in);
					response_stream_reader_buffered_reader = new BufferedReader(response_stream_reader);
					StringBuilder builder = new StringBuilder();
					String inputStr;
					while ((inputStr = response_stream_reader_buffered_reader.readLine()) != null)
					{
						builder.append(inputStr);
					}
					response = builder.toString();
					builder.setLength(0);
				}
				finally
				{
					if (response_stream_in != null)
						try
						{
							response_stream_in.close();
						}
						catch (Exception e)
						{
							Out.err(e);
						}
					if (response_stream_reader != null)
						try
						{
							response_stream_reader.close();
						}
						catch (Exception e)
						{
							Out.err(e);
						}
					if (response_stream_reader_buffered_reader != null)
						try
						{
							response_stream_reader_buffered_reader.close();
						}
						catch (Exception e)
						{
							Out.err(e);
						}
				}
			}
		}
		catch (Exception e)
		{
			wasError = 1;
			JSONObject tmpJsonObject = new JSONObject();
			tmpJsonObject.put("EXCEPTION", e.getMessage());
			response = tmpJsonObject.toString();
			Out.err(e);
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	/**
	 * Joins pairs as name=value with "&", each part encoded with URLEncoder in UTF-8, where spaces
	 * become "+": pairs (q, "a b") and (k, "1&2") give "q=a+b&k=1%262".
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (NameValuePair pair : params)
		{
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		String result_result = result.toString();
		result.setLength(0);
		return result_result;
	}

	public IErrorListener getErrorListener()
	{
		return errorListener;
	}

	public void setErrorListener(IErrorListener errorListener)
	{
		this.errorListener = errorListener;
	}

	public IListener getCallbackListener()
	{
		return callbackListener;
	}

	public void setCallbackListener(IListener callbackListener)
	{
		this.callbackListener = callbackListener;
	}

	public RequestType getType()
	{
		return type;
	}

	public void setType(RequestType type)
	{
		this.type = type;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public List<NameValuePair> getNvPairs()
	{
		return nvPairs;
	}

	public void setNvPairs(List<NameValuePair> nvPairs)
	{
		// POST builds its request body from these pairs.
		this.nvPairs = nvPairs;
	}

	public RequestMethod getMethod()
	{
		return method;
	}

	public void setMethod(RequestMethod method)
	{
		this.method = method;
	}

	public String getParams()
	{
		return params;
	}

	/**
	 * For GET, this is appended verbatim to url; doPostRequest ignores it.
	 */
	public void setParams(String params)
	{
		this.params = params;
	}

}
