package p4t.smdg.core.droid.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.StartupVars;

public class OnBootReceiver extends BroadcastReceiver 
{
	private static final int TEST_PERIOD = 10000;
	public  static int PERIOD = 1000 * 60 * 5;
	
	@Override
	public void onReceive(final Context context, final Intent intent) 
	{
		Out._l("sm_msg :: OnBootReceiver :: onReceive ");
		
		final AlarmManager tmpAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		final Intent tmpIntent = new Intent(context, OnAlarmReceiver.class);
		final PendingIntent tmpPendingIntent = PendingIntent.getBroadcast(context, 0, tmpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
		tmpAlarmManager.setRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 5000,
				getPeriod(), 		
				tmpPendingIntent);
	}
	
	public static int getPeriod()
	{
		return StartupVars.TEST_BUILD ? TEST_PERIOD : PERIOD;
	}
	
}
