/*
 * Starts an update check only when at least a day has passed since the last stored check time (or
 * none is stored) and the network is online. It keeps one static UpdateModel and hooks its events:
 * a created UI is put over the main layout, and an update, a close or any later main-view change
 * hides it. stopAndDestruct unhooks the main-view listener, destroys the model and clears the
 * static reference, so a later check can build a new one.
 */
package p4t.smdg.modules.update;

import android.content.Context;
import android.content.SharedPreferences;

import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.helpers.MainViewManager;

public class UpdateManager {

	/**
	 * Preferences key for the time of the last accepted check in milliseconds; a missing value
	 * reads as 0, meaning never checked.
	 */
	public static final String TS = "ts";
	/**
	 * Null means no check or dialog is active, and only then does showUpdate build a new model.
	 */
	private static UpdateModel mUpdateModel = null;
	
	public static void showUpdate(){
		SharedPreferences tmpPrefs = UI.getUIContext().getSharedPreferences("update_info", Context.MODE_PRIVATE);
		Out._l("sm_um :: UpdateManager :: showUpdate  delta = " + (System.currentTimeMillis() - tmpPrefs.getLong(TS, 0)));
		// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
		long tmpDaysTs = 86400000L;
		long tmpLastCheckTs = tmpPrefs.getLong(TS, 0);
		Out._l("sm_um :: UpdateManager :: showUpdate  tmpDaysTs  = " + tmpDaysTs);
		Out._l("sm_um :: UpdateManager :: showUpdate  tmpLastCheckTs = " + tmpLastCheckTs);
		Out._l("sm_um :: UpdateManager :: showUpdate  NetworkManager.isOnline() = " + NetworkManager.isOnline());
		
		// Example: last check at 1,000 and now at 86,401,000 gives a delta of exactly 86,400,000,
		// which passes; a stored 0 always passes.
		if ((System.currentTimeMillis() - tmpLastCheckTs >= tmpDaysTs || tmpLastCheckTs == 0) && NetworkManager.isOnline()){
			
			Out._l("sm_um :: UpdateManager :: showUpdate  OK = ");
			// The stamp is written before the request, so a check that fails or finds nothing
			// still waits a full day.
			tmpPrefs.edit().putLong(TS, System.currentTimeMillis()).apply();
			
			if (mUpdateModel == null){
				mUpdateModel = new UpdateModel();
				mUpdateModel.addEvent(UpdateModel.UPDATE_UI_CREATED, new IEventsListener() {
					@Override
					public void invoke(Object... args) {
						UI.changeOverMainLayout(mUpdateModel);
						MainViewManager.addEvent(mOnMainViewChanged);
					}
				});
				mUpdateModel.addEvent(UpdateModel.ON_UPDATE, new IEventsListener() {
					@Override
					public void invoke(Object... args) {
						hideUpdate();
					}
				});
				mUpdateModel.addEvent(UpdateModel.ON_CLOSE, new IEventsListener() {
					@Override
					public void invoke(Object... args) {
						hideUpdate();
					}
				});
				mUpdateModel.checkUpdate();
			}
		}
	}
	
	/**
	 * getUI returns null before UPDATE_UI_CREATED and after destruction, so removal is skipped
	 * then, but the model is always released.
	 */
	private static void hideUpdate(){
		if (mUpdateModel != null && mUpdateModel.getUI() != null){
			UI.removeFromOverMainLayout(mUpdateModel);
		}
		stopAndDestruct();
	}
	
	public static void stopAndDestruct(){
		if (mUpdateModel != null){
			MainViewManager.removeEvent(mOnMainViewChanged);
			mUpdateModel.stopAndDestruct();
			mUpdateModel = null;
		}
	}
	
	private static IEventsListener mOnMainViewChanged = new IEventsListener() {
		@Override
		public void invoke(Object... args) {
			hideUpdate();
		}
	};
}
