package p4t.smdg.core.droid.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.money.purchases.Partners;
import p4t.smdg.core.framework.money.purchases.SubscriptorHelper;
import p4t.smdg.core.framework.money.purchases.indosat.IndosatSmsProcessor;
import p4t.smdg.core.framework.money.purchases.m_touche.MToucheSmsProcessor;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.Strings;

public class SMSManager 
{
	public static abstract class SMSTypedListener<T> implements ITypedListener<T>
	{
		private String mPhoneFrom = null;
		
		public SMSTypedListener(String phoneFrom)
		{
			mPhoneFrom = phoneFrom;
		}
	}
	
	private static final String			  				SMS_RECEIVED 				 = "android.provider.Telephony.SMS_RECEIVED";
	
	private static BroadcastReceiver  					mReceiver                    = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(final Context context, final Intent intent)
	    {
            if (intent.getAction().equals(SMS_RECEIVED)) 
            {
                final Bundle tmpBundle = intent.getExtras();
                
                if (tmpBundle != null) 
                {
                    final Object[] tmpPdus = (Object[]) tmpBundle.get("pdus");
                    final SmsMessage[] tmpMsgs = new SmsMessage[tmpPdus.length];
                    
                    for (int i = 0; i < tmpMsgs.length; i++) 
                    {
                        tmpMsgs[i] = SmsMessage.createFromPdu((byte[]) tmpPdus[i]);
                        
                        try
                        {
	                        final String tmpFrom = tmpMsgs[i].getOriginatingAddress();
	                        
	                        if (tmpFrom != null && mListener != null)
	                        {	                        
		                        if (tmpFrom.equalsIgnoreCase(mListener.mPhoneFrom))
		                        	mListener.onCall(tmpMsgs[i].getMessageBody());
		                        
		                        mListener = null;
	                        }
                        }
                        catch (final Exception e)
                        {
                        	Out.err(e);
                        }
                    }
                }
            }
	    }
	};
		
	private static SMSTypedListener<String>						mListener                    = null;
	
	
	public static void addReceiver()
	{		
		final IntentFilter tmpIntent = new IntentFilter();
		tmpIntent.addAction(SMS_RECEIVED);
		
		if (Build.VERSION.SDK_INT < 19)
			tmpIntent.setPriority(Integer.MAX_VALUE);
		
		UI.getUIContext().registerReceiver(mReceiver, tmpIntent);
	}
	
	public static void sendSMS(String phoneNumber, String message, final SMSTypedListener<String> listener)
	{        
		final SmsManager tmpSmsManager = SmsManager.getDefault();
		tmpSmsManager.sendTextMessage(phoneNumber, null, message, null, null);
		
		if (mListener == null)
			mListener = listener;
	}
	
	public static void sendSMS(String phoneNumber, String message)
	{        
		final SmsManager tmpSmsManager = SmsManager.getDefault();
		tmpSmsManager.sendTextMessage(phoneNumber, null, message, null, null);
	}
	
	public static void removeReceiver()
	{
		if (mReceiver != null)
			UI.getUIContext().unregisterReceiver(mReceiver);
	}
	
	public static String readSms(final String filter)
    {
		String tmpMsg = null;
		final String[] tmpColumns = new String[] { "body" };
		final Cursor tmpCursor = GeneralInfo.getInstance().getAppContext().getContentResolver().query(
        						Uri.parse("content://sms/inbox"), tmpColumns, null,null,"date DESC");

		if (tmpCursor != null)
		{
			try
			{
				if (tmpCursor.moveToFirst())
				{
					while (!tmpCursor.isAfterLast())
					{
						tmpMsg = tmpCursor.getString(0);
						
						if (Strings.notNullOrZeroLen(tmpMsg) && tmpMsg.contains(filter))
								break;
						
						tmpMsg = null;
						
						tmpCursor.moveToNext();
					}
				}
				
				Out._l("sm_sms :: SMSManager :: readSms incoming sms found = " + (tmpMsg != null));
			}
			finally
			{
				tmpCursor.close();
			}
		}
        
		return tmpMsg;
    }
	
	public static void readAndParseSMS() 
	{
		if (SubscriptorHelper.isPartnerSubscritor())
		{
			new AsyncTask() 
			{
				@Override
				protected Object doInBackground(Object[] params) 
				{
					switch (Partners.getPartnerId()) 
					{
						case 2:
							IndosatSmsProcessor.parseIncomingSmsForCode(readSms("SweetMatch"));
							break;
							
						case 1:
							MToucheSmsProcessor.parseIncomingSmsForCode(readSms("SweetMatch"));
							break;
							
						default:
							break;
					}
					
					return null;
				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		}
	}
	
	public static void sendSmsCodeToServer(final String code, final int partnerId, final ITypedListener<Long> callback) 
	{
		UserInfoManager.getInstance().connectMSISDN(code, partnerId, callback);
	}
	
	public static void stopAndDestruct()
	{
		removeReceiver();
		mListener = null;
		mReceiver = null;
	}
}
