/*
 * Holds an FQL query and, when executed, puts it under the key "q" in a new Bundle;
 * ApiRequestBufferObject.call runs it for FQL-type requests.
 */
package p4t.smdg.core.framework.server.api;

import android.os.Bundle;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;

public class ApiFQLTask implements IApiRequestTask
{
	private IErrorListener	errFunc;
	private IListener		okFunc;
	private String			query;

	public ApiFQLTask(String mQuery, IListener okFunc, IErrorListener errFunc)
	{
		this.query = mQuery;
	}

	public void execute()
	{
		Bundle params = new Bundle();
		params.putString("q", query);
	}

}
