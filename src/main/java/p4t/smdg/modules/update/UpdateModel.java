/*
 * Asks the server for the newest version info and compares its version code with the installed
 * app's. Only when the server's code is higher does it create an UpdateUI and dispatch
 * UPDATE_UI_CREATED; otherwise it dispatches ON_CLOSE. When the user confirms, a background task
 * downloads the APK to external storage, reports percent progress to the UI, and opens the
 * installer only if the file's package name and signatures match the installed app. A failed
 * download asks the user to retry or close. Each callback checks mIsDead first, so results
 * arriving after stopAndDestruct are dropped.
 */
package p4t.smdg.modules.update;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.utils.ArgsUtil;

public class UpdateModel extends EventDispatcher implements ICanBeDisplayed, IDestructible{

	/**
	 * Parsed server reply; a parse error or a null JSON object leaves the zero defaults, which
	 * isValid rejects.
	 */
	private static class UpdateInfo{
		
		private static class Meta{

			private static final String DESC = "desc";
			private static final String VER = "ver";
			private static final String SIZE = "size";
		}
		
		private long size = 0;
		private int verCode = 0;
		private String whatsNew = "";
		
		boolean isValid(){
			// Both must be positive: a reply with a version but no size keeps size 0 and is
			// invalid.
			return size > 0 && verCode > 0;
		}
		
		private UpdateInfo(String data){
			parseData(data);
		}
		
		private void parseData(String data){
			try {
				JSONObject tmpInfo = JSONObject.fromObject(data);
				if (!tmpInfo.isNullObject()) {
    				size = tmpInfo.optLong(Meta.SIZE);
    				verCode = tmpInfo.optInt(Meta.VER);
                    whatsNew = tmpInfo.optString(Meta.DESC);
				}
			}catch (Exception e){
				// Parse errors are reported as warnings instead of thrown, so construction always
				// yields an object.
				GeneralInfo.getInstance().sendWarning(e, true);
			}
		}
	}
	
	private static final String APK_EXTENSION = ".apk";
	protected static final String UPDATE_UI_CREATED = "UPDATE_UI_CREATED";
	private static final String PRODUCTION_URL = "http://web.example/indonesia/SweetMatch_v";
	private static final String TEST_URL = "http://labs.example/smtest/fb/indonesia/SweetMatch_v";
	private UpdateInfo mUpdateInfo;
	
	private UpdateUI mUpdateUI;
	private static final String SWEETMATCH_APK_FILE_NAME = "SweetMatch.apk";
	/**
	 * Only one download runs at a time; executeDownloadTask cancels any earlier task before
	 * starting another.
	 */
	private AsyncTask<Void, Integer, Boolean> mTask = null;
	
	protected static final String ON_UPDATE = "ON_UPDATE";
	protected static final String ON_CLOSE = "ON_CLOSE";
	
	/**
	 * The reply arrives asynchronously; each reply dispatches exactly one of UPDATE_UI_CREATED or
	 * ON_CLOSE, unless the model has died.
	 */
	protected void checkUpdate(){
		if (!mIsDead) {
			getRequestForUpdate(new ITypedListener<UpdateInfo>() {

				@Override
				public void onCall(UpdateInfo object) {
					if (!mIsDead) {
						if (object != null){
							mUpdateInfo = object;
							try {
								PackageInfo pInfo = UI.getUIContext().getPackageManager().getPackageInfo(UI.getUIContext().getPackageName(), 0);
								int verCode = pInfo.versionCode;
								// Equal codes count as up to date: installed 12 against server 12
								// closes without showing anything.
								if (verCode >= mUpdateInfo.verCode){
									dispatchEvent(ON_CLOSE);
									return;
								}
							} catch (PackageManager.NameNotFoundException e) {
								Out.err(e);
								dispatchEvent(ON_CLOSE);
								return;
							}
							mUpdateUI = new UpdateUI();
							// Listeners go on before UPDATE_UI_CREATED, whose handler in
							// UpdateManager puts the UI on screen.
							addEvents();
							dispatchEvent(UPDATE_UI_CREATED);
						} else {
        					dispatchEvent(ON_CLOSE);
        				}
					}
				}
			});
		}
	}
	
	private void addEvents(){
		if (!mIsDead) {
			mUpdateUI.addEvent(UpdateUI.UI_ADDED, new IEventsListener() {

				@Override
				public void invoke(Object... args) {
					if (!mIsDead) {
						// The description can only be set after UpdateUI has looked up its views,
						// which it does just before UI_ADDED.
						mUpdateUI.setWhatsNew(mUpdateInfo.whatsNew);
					}
					
				}
			});
			mUpdateUI.addEvent(UpdateUI.ON_UPDATE_CLICKED, new IEventsListener() {
				
				@Override
				public void invoke(Object... args) {
					if (!mIsDead) {
						// The download starts only from the connection check's callback.
						NetworkManager.getInstance().checkConnection(new IListener() {

							@Override
							public void onCall(Object... obj) {
								if (!mIsDead) {
									executeDownloadTask();
								}
								
							}
						});
					}
				}
			});
			mUpdateUI.addEvent(UpdateUI.ON_CLOSE_CLICKED, new IEventsListener() {
				
				@Override
				public void invoke(Object... args) {
					if (!mIsDead) {
						dispatchEvent(ON_CLOSE);
					}
					
				}
			});
		}
	}
	
	private void executeDownloadTask(){
		if (!mIsDead) {
			if (mTask != null){
				mTask.cancel(true);
				mTask = null;
			}
			mTask = new AsyncTask<Void, Integer, Boolean>(){
				// Held as task fields so tmpClose can release them from every exit path.
				InputStream tmpInputStream = null;
				OutputStream tmpOutputStream = null;
				HttpURLConnection tmpConn = null;

				// Close errors are swallowed, so cleanup never throws out of doInBackground.
				IListener tmpClose = new IListener() {

					@Override
					public void onCall(Object... obj) {
						try{
							if (tmpInputStream != null){
								tmpInputStream.close();
							}
							if (tmpOutputStream != null){
								tmpOutputStream.close();
							}
							if (tmpConn != null){
								tmpConn.disconnect();
							}
						}catch (IOException e){
							
						}
						
					}
				}; 
				
				@Override
				protected Boolean doInBackground(Void... params) {
					if (!mIsDead) {
						File tmpFile = new File(Environment.getExternalStorageDirectory(), SWEETMATCH_APK_FILE_NAME);
						// A leftover file from an earlier download is deleted so the new stream
						// starts an empty file.
						if (tmpFile.exists()){
							tmpFile.delete();
							tmpFile = new File(Environment.getExternalStorageDirectory(), SWEETMATCH_APK_FILE_NAME);
						}
						
						try{
							// The address is a base URL plus the server version code plus ".apk";
							// version 42 appends "42.apk". TEST_BUILD selects the test base.
							String tmpUrlStr = StartupVars.TEST_BUILD ? TEST_URL + mUpdateInfo.verCode + APK_EXTENSION : PRODUCTION_URL + mUpdateInfo.verCode + APK_EXTENSION;
							Out._l("sm_uv :: UpdateModel :: onCall tmpUrlStr = " + tmpUrlStr);
							URL url = new URL(tmpUrlStr);
							tmpConn = (HttpURLConnection) url.openConnection();
							tmpConn.connect();
							if (tmpConn.getResponseCode() != HttpURLConnection.HTTP_OK){
								tmpClose.onCall();
								return false;
							}
							// The size reported by the server, not any response header, is the
							// percent denominator.
							long tmpFileLen = mUpdateInfo.size;
							tmpInputStream = tmpConn.getInputStream();
							tmpOutputStream = new FileOutputStream(tmpFile);
							byte data[] = new byte[4096];
							
							long total = 0;
				            int count;
				            // Reads 4096-byte chunks; between chunks it stops with failure if the
				            // model died or the task was cancelled.
				            while ((count = tmpInputStream.read(data)) != -1) {
				            	if (mIsDead){
				            		this.cancel(true);
				            		tmpClose.onCall();
									return false;
				            	}
				            	if (isCancelled()){
				            		tmpClose.onCall();
									return false;
				            	}
				                total += count;
				                // publishing the progress....
				                if (tmpFileLen > 0) {
				                	// Example: 2,048,000 of 4,096,000 bytes gives 2,048,000 × 100
				                	// / 4,096,000 = 50; multiplying in long first keeps precision,
				                	// and the size check avoids division by zero.
				                	publishProgress((int) (total * 100 / tmpFileLen));
				                }
				                tmpOutputStream.write(data, 0, count);
				            }
						}catch (Exception e){
							Out.err(e);
							return false;
						}finally{
							// Runs on every path, including exceptions and the early returns.
							tmpClose.onCall();
						}
						// Reached only after the whole stream is read; success also requires a
						// matching package and signatures.
						return isSignedLikeInstalledApp(tmpFile);
					}
					return false;
				}
				
				@Override
				protected void onProgressUpdate(Integer... progress) {
					super.onProgressUpdate(progress);
					if (!mIsDead && mUpdateUI != null) {
						mUpdateUI.changePercent(progress[0]);
					}
				}
				
				@Override
				protected void onPostExecute(Boolean fileDownloaded) {
					super.onPostExecute(fileDownloaded);
					if (!mIsDead) {
						if (fileDownloaded){
							// The same path the task wrote to.
							File tmpFile = new File(Environment.getExternalStorageDirectory(), SWEETMATCH_APK_FILE_NAME);
							Intent tmpIntent = new Intent(Intent.ACTION_VIEW);
							tmpIntent.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
							tmpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							UI.getUIContext().startActivity(tmpIntent);
							// ON_UPDATE makes UpdateManager hide and destroy this model right
							// after the installer is launched.
							dispatchEvent(ON_UPDATE);
						} else{
							// Yes restarts the whole download from an empty file; No closes the
							// dialog.
							UI.showYesNoAlert(UI.getLangString(R.string.error_while_loading), new IListener(){
								@Override
								public void onCall(Object... obj) {
									if (!mIsDead) {
										executeDownloadTask();
									}
								}
							}, new IListener(){

								@Override
								public void onCall(Object... obj) {
									if (!mIsDead) {
										dispatchEvent(ON_CLOSE);
									}
									
								}
							});
						}
					}
				}
			};
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Compares signatures as sets, so order and duplicates don't matter; any missing data or
	 * exception yields false.
	 */
	private static boolean isSignedLikeInstalledApp(File apk){
		try {
			PackageManager tmpPm = UI.getUIContext().getPackageManager();
			String tmpPackageName = UI.getUIContext().getPackageName();
			PackageInfo tmpArchive = tmpPm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (tmpArchive == null || !tmpPackageName.equals(tmpArchive.packageName) || tmpArchive.signatures == null || tmpArchive.signatures.length == 0){
				return false;
			}
			PackageInfo tmpInstalled = tmpPm.getPackageInfo(tmpPackageName, PackageManager.GET_SIGNATURES);
			if (tmpInstalled.signatures == null){
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(tmpArchive.signatures)).equals(new HashSet<Signature>(Arrays.asList(tmpInstalled.signatures)));
		} catch (Exception e) {
			Out.err(e);
			return false;
		}
	}
	
	private void getRequestForUpdate(final ITypedListener<UpdateInfo> listener){
		if (!mIsDead) {
			// An empty reply, invalid data and a server error all report null, which checkUpdate
			// treats as close.
			AmfInterface.getInstance().requestToServer("proj.mobile.getVersionInd", new IListener() {
				
				@Override
				public void onCall(Object... args) {
					if (!mIsDead) {
						if (ArgsUtil.checkFirstElement(args)) {
							Out._l("sm_um :: UpdateModel :: onCall args:" + args[0]);
							UpdateInfo tmpUpdateInfo = new UpdateInfo(args[0].toString());
	    					if (tmpUpdateInfo.isValid()){
	    						listener.onCall(tmpUpdateInfo);
	    					} else{
	    						listener.onCall(null);
	    					}
	    				} else{
	    					Out._l("sm_um :: UpdateModel :: onCall args null");
	    					listener.onCall(null);
	    				}
					}
				}
			}, new IErrorListener() {
				
				@Override
				public void onError(Object... args) {
					if (!mIsDead) {
						Out._l("sm_uv :: UpdateModel :: onCall args: Error");
						listener.onCall(null);
					}
				}
			}, GeneralInfo.getInstance().getLocale());
		}
	}

	@Override
	public ObjectUI getUI() {
		// Null once destroyed, which lets UpdateManager skip removing an already destroyed view.
		return mIsDead ? null : mUpdateUI;
	}

	@Override
	public void stopAndDestruct() {
		if (!mIsDead) {
			mIsDead = true;
			if (mUpdateUI != null) {
				mUpdateUI.stopAndDestruct();
				mUpdateUI = null;
			}
			// Cancels the running download; doInBackground also polls mIsDead between chunks.
			if (mTask != null){
				if (!mTask.isCancelled()) {
					mTask.cancel(true);
					mTask = null;
				}
			}
			super.stopAndDestruct();
		}
	}
}
