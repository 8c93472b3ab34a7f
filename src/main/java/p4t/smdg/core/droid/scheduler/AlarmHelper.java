package p4t.smdg.core.droid.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.util.Calendar;

import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;

public class AlarmHelper
{
	private static AlarmHelper instance						=	null;
	private PendingIntent 		mPendingIntent 				= 	null;
	private AlarmManager 		mAlarmManager 				=	null;
	
	
	public static AlarmHelper getInstance()
	{
		if (instance == null)
			instance = new AlarmHelper();
		
		return instance;
	}
	
	
	public void setAlarm() 
	{
		Out._l("sm_msg :: AlarmHelper :: setAlarm ");
		
		final FragmentActivity tmpContext  = UI.getUIContext();
		final Intent tmpIntentAlarm = new Intent(tmpContext.getApplicationContext(), OnAlarmReceiver.class);

		this.mPendingIntent = PendingIntent.getBroadcast(tmpContext.getApplicationContext(), 0, tmpIntentAlarm,  PendingIntent.FLAG_UPDATE_CURRENT); 
		this.mAlarmManager = (AlarmManager)tmpContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		this.mAlarmManager.cancel(mPendingIntent);
		
		final Calendar tmpCalendar = Calendar.getInstance();
		tmpCalendar.add(Calendar.MILLISECOND, OnBootReceiver.getPeriod());
		
		this.mAlarmManager.setInexactRepeating(
				AlarmManager.RTC, 
				tmpCalendar.getTimeInMillis()+5000, 								
				OnBootReceiver.getPeriod(), 								
				this.mPendingIntent); 		
	}
	
	public void cancelAlarm() 
	{
		Out._l("sm_msg :: AlarmHelper :: cancelAlarm ");
		
		final FragmentActivity tmpContext  = UI.getUIContext();
		final Intent tmpIntentAlarm = new Intent(tmpContext.getApplicationContext(), OnAlarmReceiver.class);
	
		this.mPendingIntent = PendingIntent.getBroadcast(tmpContext.getApplicationContext(), 0, tmpIntentAlarm, 0); 
		this.mAlarmManager = (AlarmManager)tmpContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		mAlarmManager.cancel(mPendingIntent);
		mPendingIntent.cancel();
	}
	
	public void destroy() 
	{
		if (this.mAlarmManager != null && this.mPendingIntent != null) 
			this.mAlarmManager.cancel(this.mPendingIntent);
	}
}
