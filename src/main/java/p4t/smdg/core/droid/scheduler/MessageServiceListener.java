package p4t.smdg.core.droid.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import p4t.smdg.core.droid.utils.Out;

public class MessageServiceListener implements WakefulIntentService.AlarmListener 
{
	@Override
	public void scheduleAlarms(final AlarmManager alarm, final PendingIntent pendingIntent, Context context)
	{
		Out._l("sm_msg :: MessageServiceListener :: scheduleAlarms ");
		
		alarm.setInexactRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(),
				OnBootReceiver.getPeriod(),
				pendingIntent);
	}

	@Override
	public void sendWakefulWork(final Context context) 
	{
		Out._l("sm_msg :: MessageServiceListener :: sendWakefulWork ");
		WakefulIntentService.sendWakefulWork(context, MessagesService.class);
	}

	@Override
	public long getMaxAge()
	{
		return(OnBootReceiver.getPeriod() * 2);
	}
}
