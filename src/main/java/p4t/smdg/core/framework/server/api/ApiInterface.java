/*
 * Queues server requests in one shared instance and sends them one per handler message. Each send
 * method gets an ApiRequestBufferObject from PPServerInterface, attaches the task that will run
 * it, appends it to requestsBuffer and starts an ApiRequestTimer if none is active.
 * ApiRequestHandler calls requestTimerEvent on each CHECK_REQUEST_BUFFER message. That method
 * takes the oldest entry and calls it, or, once the queue is empty, stops the timer and clears the
 * field so the next send starts a new one.
 */
package p4t.smdg.core.framework.server.api;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.platformproxy.PPObject;
import p4t.smdg.core.framework.platformproxy.PPServerInterface;
import p4t.smdg.modules.auth.AuthManager;

public class ApiInterface
{
	public static final int		MAX_BATCH_REQUESTS	= 20;
	protected static final long	REQUEST_TIMEOUT		= 400;
	private static final String	FQL_URL				= "https://api.facebook.com/method/fql.query";
	private static final String	FQL_MULTI_URL		= "https://api.facebook.com/method/fql.multiquery";
	private static ApiInterface	instance			= null;
	private ApiRequestTimer		serverTimer			= null;

	private ApiRequestHandler	serverHandler		= null;

	private List<ApiRequestBufferObject>	requestsBuffer		= new ArrayList<ApiRequestBufferObject>();

	public enum RequestType
	{
		HTTP, FQL, BATCH
	}

	public enum RequestMethod
	{
		GET, POST
	}

	/**
	 * The instance is created on the first call, and every caller then shares the same queue and
	 * timer.
	 */
	public static ApiInterface getInstance()
	{
		if (instance == null)
		{
			instance = new ApiInterface();
		}
		return instance;
	}

	private ApiInterface()
	{
		serverHandler = new ApiRequestHandler(this);
	}

	public void init(String api_url, String viewer_id, String app_id, String secret)
	{
		// A null secret is passed on as an empty string.
		PPServerInterface.init(api_url, viewer_id, app_id, secret == null ? "" : secret);
	}

	public void sendRequest(String requestName, List<PPObject> args, IListener okFunc, IErrorListener errFunc)
	{
		sendRequest(requestName, args, okFunc, errFunc, "");
	}
	
	public void sendRequest(String requestName, List<PPObject> args, IListener okFunc, IErrorListener errFunc, String apiURL)
	{
		ApiRequestTask task = new ApiRequestTask(this);
		// Wraps okFunc by parsing the first callback argument, a JSON string, into an object.
		// Depending on which of two values AuthManager.PLATFORM_PREFIX matches, it then wraps that
		// object as a one-element array or takes its "response" array. okFunc gets the array; if
		// no array results, including when neither value matches, errFunc gets the raw string. A
		// null result calls neither listener.
		IListener callbackListener = new IListener() {

			@Override
			public void onCall(Object... args)
			{
				String result = (String) args[0];
				JSONArray jo = null;
				if (result != null)
				{
					JSONTokener tokener = new JSONTokener(result);
					if (tokener != null)
					{
						JSONObject response = JSONObject.fromObject(tokener);
						if (AuthManager.PLATFORM_PREFIX.equalsIgnoreCase("0xE00000000000000L"))
						{
							jo = new JSONArray();
							jo.add(0, response);
						}
						else if (AuthManager.PLATFORM_PREFIX.equalsIgnoreCase("0xC00000000000000L"))
						{
							jo = response.optJSONArray("response");
						}
						if (jo != null)
						{
							Out._l(this, "sm_info", "sendRequest :: invoke okFunc");
							okFunc.onCall(jo);
						}
						else
						{
							Out._l(this, "sm_info", "sendRequest :: invoke errFunc");
							errFunc.onError(args[0]);
						}
					}
				}
			}
		};

		ApiRequestBufferObject bufferObject = PPServerInterface.sendRequest(requestName, args, callbackListener, errFunc, apiURL);
		bufferObject.setTask(task);
		requestsBuffer.add(bufferObject);

		// Only one timer runs at a time; requestTimerEvent sets the field back to null when the
		// queue drains.
		if (serverTimer == null)
		{
			serverTimer = new ApiRequestTimer(serverHandler);
			serverTimer.run();
		}
	}

	public void sendFQLReqest(String query, IListener okFunc, IErrorListener errFunc)
	{
		Out._l(this, "sm_fb", query, "sendFQLReqest :: query");
		ApiFQLTask fql = new ApiFQLTask(query, okFunc, errFunc);
		ApiRequestBufferObject bufferObject = PPServerInterface.sendFQLRequest(query, okFunc, errFunc);
		bufferObject.setTask(fql);
		requestsBuffer.add(bufferObject);

		if (serverTimer == null)
		{
			serverTimer = new ApiRequestTimer(serverHandler);
			serverTimer.run();
		}
	}

	protected void requestTimerEvent()
	{
		if (requestsBuffer.size() > 0)
		{
			// First in, first out: entries are sent in the order they were added.
			ApiRequestBufferObject requestObject = requestsBuffer.remove(0);
			requestObject.call();
		}
		else
		{
			serverTimer.stop();
			serverTimer = null;
		}
	}
}
