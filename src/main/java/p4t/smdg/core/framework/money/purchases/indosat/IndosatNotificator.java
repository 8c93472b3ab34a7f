/*
 * Reports the outcome of an SMS purchase to the user, either as a dialog or, while the app is
 * paused, as a system notification that becomes a dialog on the next resume. Both result paths
 * first dismiss the single "wait for payment" dialog, which is held in a static field and replaced
 * each time it is shown. The ok, fail and cancel calls share one notification id, so cancelNotify
 * removes whichever result notification was posted last.
 */
package p4t.smdg.core.framework.money.purchases.indosat;

import android.app.AlertDialog;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.helpers.SystemNotifyManager;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.GeneralInfo;

public class IndosatNotificator {
	private static AlertDialog mWaitForPaymentCompleteDialog = null;

	/**
	 * The OK text is built by getOkMsg, so the notification and the later dialog show the same
	 * message.
	 */
	public static void notifyOk(final String date, final int hours){
		SystemNotifyManager.showNotify(R.drawable.ic_notification, date, getOkMsg(hours),
				null, 42309983);
	}

	public static void notifyFail(final String date){
		SystemNotifyManager.showNotify(R.drawable.ic_notification, date,
				GeneralInfo.getInstance().getAppContext().getString(R.string.premium_payment_fail),
				null, 42309983);
	}

	public static void cancelNotify(){
		SystemNotifyManager.cancelNotify(42309983);
	}

	public static void showOK(final String date, final int hours){
		// When paused, a dialog cannot be shown yet, so a notification is posted and the dialog is
		// deferred until the app resumes.
		if( AppStateManager.getAppIsPaused() ){
			notifyOk(date, hours);
			AppStateManager.addEvent("APP_RESUMED", new IEventsListener() {
				@Override
				public void invoke(Object... obj) {
					// The listener unregisters itself on the first resume, so each result is shown
					// once even if the app is resumed again later.
					AppStateManager.removeEvent("APP_RESUMED", this);
					// The notification is removed before the dialog appears, so the same result is
					// not shown twice.
					cancelNotify();
					showOkAlertDialog(date, hours);
				}
			});
		}
		else{
			showOkAlertDialog(date, hours);
		}
	}

	private static void showOkAlertDialog(final String date, final int hours){
		hideWaitForPaymentResultDialog();
		UI.showTitledOKAlert(date, getOkMsg(hours), null);
	}

	/**
	 * The hour count goes between two localized fragments, for example 72 hours gives left + " 72
	 * " + right.
	 */
	private static String getOkMsg(int hours){
		String tmpFirstString = UI.getLangString(R.string.alert_premium_ok_left);
		StringBuilder tmpBuilder =  new StringBuilder();
		tmpBuilder.append(tmpFirstString).append(" ").append(hours).append(" ");
		tmpBuilder.append(UI.getLangString(R.string.alert_premium_ok_right));
		String tmpOkMsg = tmpBuilder.toString();
		tmpBuilder.setLength(0);
		return tmpOkMsg;
	}

	public static void showFail(final String date){
		// Same paused/resumed handling as showOK, with the fail notification and dialog.
		if( AppStateManager.getAppIsPaused() ){
			notifyFail(date);
			AppStateManager.addEvent("APP_RESUMED", new IEventsListener() {
				@Override
				public void invoke(Object... args) {
					AppStateManager.removeEvent("APP_RESUMED", this);
					cancelNotify();
					showFailAlertDialog(date);
				}
			});
		}
		else{
			showFailAlertDialog(date);
		}
	}

	private static void showFailAlertDialog(final String date){
		hideWaitForPaymentResultDialog();
		UI.showSystemAlert(date, UI.getLangString(R.string.premium_payment_fail),
				UI.getLangString(R.string.close), null);
	}

	public static void hideWaitForPaymentResultDialog(){
		// The reference is kept after dismiss, so later calls dismiss the same dialog again, which
		// is harmless.
		if(mWaitForPaymentCompleteDialog != null){
			mWaitForPaymentCompleteDialog.dismiss();
		}
	}

	public static void showWaitForPaymentResultDialog(){
		// Any earlier wait dialog is closed first, so at most one is on screen.
		hideWaitForPaymentResultDialog();
		mWaitForPaymentCompleteDialog = UI.createSystemAlert(UI.getLangString(R.string.wait_for_payment_complete));
	}
}
