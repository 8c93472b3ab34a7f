package p4t.smdg.core.droid.scheduler;

import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import p4t.smdg.core.droid.helpers.SystemNotifyManager;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.modules.auth.AuthManager;

public class MessagesService extends WakefulIntentService 
{

	public MessagesService() 
	{
		super("MessagesService");
		Out._l("sm_msg :: MessagesService ");
	}

	@Override
	protected void doWakefulWork(final Intent intent) 
	{
		Out._l("sm_msg :: MessagesService :: doWakefulWork ");
		
		if (NetworkManager.isOnline() && AuthManager.isAlreadyLoggedIn())
		{
			Out._l("sm_msg :: MessagesService :: invoke checkMessages");
			SystemNotifyManager.checkMessages();
		}
	}
}
