package p4t.smdg.core.droid.network;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.IDestructible;

public class NetworkManager extends EventDispatcher implements IDestructible 
{
	public final static String 		  			YES_CONNECTION 					= "YES_CONNECTION";
	public final static String 		  			NO_CONNECTION 					= "NO_CONNECTION";
	
	private static NetworkManager	  			instance 						= null;
	
	private BroadcastReceiver 		  			networkStateReceiver 			= new BroadcastReceiver() 
	{
		@Override
		public void onReceive(final Context context, final Intent intent) 
		{
			if (!mIsDead && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
	        {
				final boolean tmpIsOnLine = NetworkManager.isOnline();
				Out._l("sm_net :: NetworkManager :: onReceive tmpIsOnLine = " + tmpIsOnLine);
				
				if (tmpIsOnLine)
					dispatchEvent(YES_CONNECTION);
				else
					dispatchEvent(NO_CONNECTION);
	        }
		}
	};
	
	private static IListener		  			mCheckConnectionListener 		= null;
	private static AlertDialog 		  			mUserInternetAlertDialog 		= null;
	private IEventsListener 		  			mUserConnectionEventListener 	= new IEventsListener() 
	{
		@Override
		public void invoke(final Object ... obj) 
		{
			if (!mIsDead)
			{
				removeEvent(NetworkManager.YES_CONNECTION, this);
				
				if (mUserInternetAlertDialog != null)
				{
					mUserInternetAlertDialog.dismiss();
					mUserInternetAlertDialog = null;
					
					if (mCheckConnectionListener != null)
						mCheckConnectionListener.onCall();
				}
			}
		}
	};
	
	public static NetworkManager getInstance()
	{
		if (instance == null) 
			instance = new NetworkManager();
		
		return instance;
	}
	
	private NetworkManager() 
	{
		final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		GeneralInfo.getInstance().getAppContext().registerReceiver(
				this.networkStateReceiver, filter);
	}
	
	public static boolean isOnline() 
	{
		final ConnectivityManager tmpConnectionManager = (ConnectivityManager) 
				GeneralInfo.getInstance().getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    final NetworkInfo tmpNetInfo = tmpConnectionManager.getActiveNetworkInfo();
	
	    return tmpNetInfo != null && tmpNetInfo.isConnected();
	}
	
	public boolean checkConnection(final IListener listener)
	{
		boolean tmpIsSuccess = false;
		
		if (!mIsDead)
		{
			if (isOnline()) 
			{
				if (listener != null)
					listener.onCall();
				
				tmpIsSuccess = true;
			}
			else
			{
				if (mCheckConnectionListener != null)
					GeneralInfo.getInstance().sendWarning(new Exception("Second checkConnection call!!!"), true);
				
				mCheckConnectionListener = new IListener()
				{
					@Override
					public void onCall(final Object ... obj)
					{
						if (!mIsDead)
						{
							mCheckConnectionListener = null;
							
							if (isOnline()) 
							{
								if (listener != null)
									listener.onCall();
							}
							else
								checkConnection(listener);
						}
					}							
				};
				
				if (mUserInternetAlertDialog != null && mUserInternetAlertDialog.isShowing())
					mUserInternetAlertDialog.dismiss();
						
				mUserInternetAlertDialog = UI.showSystemAlert(
						UI.getUIContext().getString(R.string.no_internet_check_connection), 
						UI.getUIContext().getString(R.string.try_again), 
						mCheckConnectionListener);
				
				addEvent(YES_CONNECTION, mUserConnectionEventListener);
			}
		}
		
		return tmpIsSuccess;
	}
	
	public void checkConnectionSilent(final IListener listener)
	{
		if (!mIsDead)
		{
			if (isOnline()) 
			{
				if (listener != null)
					listener.onCall();
			}
			else
			{
				final IEventsListener tmpUserConnectionEventListener = new IEventsListener() 
				{
					@Override
					public void invoke(final Object ... obj) 
					{
						if (!mIsDead)
						{
							removeEvent(NetworkManager.YES_CONNECTION, this);
							
							if (listener != null)
								listener.onCall();
						}
					}
				};
				
				addEvent(YES_CONNECTION, tmpUserConnectionEventListener);
			}
		}
	}
	
	@Override
	public void stopAndDestruct() 
	{
		if (!mIsDead)
		{
			mIsDead = true;
			
			if (GeneralInfo.getInstance().getAppContext() != null && networkStateReceiver != null)
			{
				GeneralInfo.getInstance().getAppContext().unregisterReceiver(networkStateReceiver);
				networkStateReceiver = null;
			}
			
			removeEvent(YES_CONNECTION, mUserConnectionEventListener);
			mUserConnectionEventListener = null;
			
			instance = null;
			
			super.stopAndDestruct();
		}
	}
}
