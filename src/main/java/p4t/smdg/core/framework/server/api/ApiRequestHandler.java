/*
 * Relays CHECK_REQUEST_BUFFER messages to ApiInterface.requestTimerEvent on the handler's thread.
 * The interface is held only weakly, so the handler does not keep it alive, and a message arriving
 * after it is collected is dropped.
 */
package p4t.smdg.core.framework.server.api;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ApiRequestHandler extends Handler
{
	private WeakReference<ApiInterface>		serverRefRequest	= null;
	protected static final int	CHECK_REQUEST_BUFFER			= 1;

	public ApiRequestHandler(ApiInterface mServer)
	{
		serverRefRequest = new WeakReference<ApiInterface>(mServer);
	}

	@Override
	public void handleMessage(Message msgM)
	{
		switch (msgM.what)
		{
			case CHECK_REQUEST_BUFFER:
				if (serverRefRequest.get() != null)
				{
					serverRefRequest.get().requestTimerEvent();
				}
				break;
		}
		super.handleMessage(msgM);
	}
}
