package p4t.smdg.core.droid.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.AppStateManager;

public class OnAlarmReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// only check messages while the app is paused
		if(AppStateManager.getAppIsPaused())
		{
			Out._l("sm_msg :: OnAlarmReceiver :: onReceive ");
			
			WakefulIntentService.sendWakefulWork(context, MessagesService.class);
		}
	}
}
