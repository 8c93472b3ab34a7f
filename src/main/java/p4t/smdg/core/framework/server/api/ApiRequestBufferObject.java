/*
 * Carries one queued request (target, parameters, type, method and both listeners) plus the task
 * that will send it. ApiInterface builds it and calls setTask, and the queue later calls call().
 * setTask must come first, since call() casts and runs the stored task. For an ApiRequestTask,
 * setTask copies every field into the task. call() picks how to run the task from requestType and
 * does nothing for BATCH.
 */
package p4t.smdg.core.framework.server.api;

import android.os.AsyncTask;
import android.os.Build;

import java.util.List;

import org.apache.http.NameValuePair;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.server.api.ApiInterface.RequestMethod;
import p4t.smdg.core.framework.server.api.ApiInterface.RequestType;

public class ApiRequestBufferObject
{
	private String							url			= null;
	private String							query		= null;
	private RequestType						requestType	= null;
	private RequestMethod					requestMethod	= null;
	private List<NameValuePair>				nvPairs		= null;
	private IApiRequestTask					task		= null;
	private IListener						okFunc		= null;
	private IErrorListener					errFunc		= null;

	protected void call()
	{
		Out._l(this, "sm_fb", requestType, "requestTimerEvent");
		if (requestType == RequestType.HTTP)
		{
			// From API 11, plain AsyncTask.execute runs tasks one after another on a single
			// thread; running on THREAD_POOL_EXECUTOR lets several HTTP requests be in flight at
			// once.
			if (Build.VERSION.SDK_INT >= 11)
			{
				((ApiRequestTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
			else
			{
				((ApiRequestTask) task).execute((Void[]) null);
			}
		}
		else if (requestType == RequestType.FQL)
		{
			((ApiFQLTask) task).execute();
		}
		else if (requestType == RequestType.BATCH)
		{
		}
	}

	public ApiRequestBufferObject(String url, List<NameValuePair> nvPairs, String query, RequestType type, RequestMethod method, IListener okFunc, IErrorListener errFunc)
	{
		this.requestType = type;
		this.requestMethod = method;
		this.url = url;
		this.okFunc = okFunc;
		this.errFunc = errFunc;
		this.nvPairs = nvPairs;
		this.query = query;
	}

	/**
	 * Leaves url, requestMethod and nvPairs null, so an ApiRequestTask given this object would
	 * have no URL or method.
	 */
	public ApiRequestBufferObject(String pQuery, RequestType pType, final IListener okFunc, final IErrorListener errFunc)
	{
		this.query = pQuery;
		this.okFunc = okFunc;
		this.errFunc = errFunc;
		this.requestType = pType;
	}

	protected RequestType getType()
	{
		return requestType;
	}

	protected RequestMethod getRequestMethod()
	{
		return requestMethod;
	}

	public IApiRequestTask getTask()
	{
		return task;
	}

	public void setTask(IApiRequestTask task)
	{
		Out._l(this, "sm_fb", task, "setTask :: task");
		Out._l(this, "sm_fb", url, "setTask :: url");
		Out._l(this, "sm_fb", okFunc, "setTask :: okFunc");
		Out._l(this, "sm_fb", errFunc, "setTask :: errFunc");
		Out._l(this, "sm_fb", requestMethod, "setTask :: requestMethod");
		Out._l(this, "sm_fb", requestType, "setTask :: requestType");
		Out._l(this, "sm_fb", nvPairs, "setTask :: nvPairs");
		Out._l(this, "sm_fb", query, "setTask :: query");

		// Only an ApiRequestTask receives the request data; query becomes its params, which a GET
		// appends straight onto url.
		this.task = task;
		if (task instanceof ApiRequestTask)
		{
			((ApiRequestTask) task).setUrl(url);
			((ApiRequestTask) task).setCallbackListener(okFunc);
			((ApiRequestTask) task).setErrorListener(errFunc);
			((ApiRequestTask) task).setMethod(requestMethod);
			((ApiRequestTask) task).setType(requestType);
			((ApiRequestTask) task).setNvPairs(nvPairs);
			((ApiRequestTask) task).setParams(query);
		}
	}
}
