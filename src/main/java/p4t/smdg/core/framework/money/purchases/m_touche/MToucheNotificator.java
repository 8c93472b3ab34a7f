/*
 * Shows a payment success or failure either as a system notification or as an in-app alert,
 * depending on whether the app is paused. While paused, showOK and showFail post a notification
 * and register a one-time APP_RESUMED listener. On return, that listener clears the notification
 * and shows the matching alert; when the app is not paused, the alert is shown at once. Before any
 * result alert, the wait-for-payment dialog tracked in a static field is dismissed.
 */
package p4t.smdg.core.framework.money.purchases.m_touche;

import android.app.AlertDialog;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.helpers.SystemNotifyManager;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.GeneralInfo;

public class MToucheNotificator {
    /**
     * One id shared by both notify methods and cancelNotify, so cancelNotify targets whichever
     * result notification was posted.
     */
    private static final int NOTIFY_CODE = 42309983;
    /**
     * Holds the last dialog made by showWaitForPaymentResultDialog and is not cleared after
     * dismissal.
     */
    private static AlertDialog mWaitForPaymentCompleteDialog = null;

    public static void notifyOk(String date, int hours) {
        //  Показываем пуш для юзера, если все ок
        SystemNotifyManager.showNotify(R.drawable.ic_notification, date, getOkMsg(hours), null, NOTIFY_CODE);
    }

    public static void notifyFail(String date) {
        //  Показываем пуш для юзера, если не ок
        SystemNotifyManager.showNotify(R.drawable.ic_notification, date, GeneralInfo.getInstance().getAppContext().getString(R.string.premium_payment_fail), null, NOTIFY_CODE);
    }

    //  Очистка пушей, если юзер вернулся в программу :)
    public static void cancelNotify() {
        SystemNotifyManager.cancelNotify(NOTIFY_CODE);
    }

    public static void showOK(final String date, final int hours) {
        //Заспависываем плашку в шторки
        if (AppStateManager.getAppIsPaused()) {
            notifyOk(date, hours);
            // Each paused call registers its own listener, which removes itself on the first
            // resume so the alert is shown only once.
            AppStateManager.addEvent("APP_RESUMED", new IEventsListener() {
                @Override
                public void invoke(Object... param) {
                    AppStateManager.removeEvent("APP_RESUMED", this);
                    cancelNotify();
                    showOkAlertDialog(date, hours);
                }
            });
        } else {
            showOkAlertDialog(date, hours);
        }
    }

    private static void showOkAlertDialog(String date, int hours) {
        // Closes the waiting dialog first so it does not stay behind the result alert.
        hideWaitForPaymentResultDialog();
        UI.showTitledOKAlert(date, getOkMsg(hours), null);
    }

    /**
     * Builds the left text, a space, the hour count, a space and the right text; for 72 hours this
     * gives "<left> 72 <right>".
     */
    private static String getOkMsg(int hours) {
        final String tmpFirstString = GeneralInfo.getInstance().getAppContext().getString(R.string.alert_premium_ok_left);
        final StringBuilder tmpBuilder = new StringBuilder();
        tmpBuilder.append(tmpFirstString);
        tmpBuilder.append(" ");
        tmpBuilder.append(hours);
        tmpBuilder.append(" ");
        tmpBuilder.append(GeneralInfo.getInstance().getAppContext().getString(R.string.alert_premium_ok_right));
        final String tmpOkMsg = tmpBuilder.toString();
        tmpBuilder.setLength(0);
        return tmpOkMsg;
    }

    public static void showFail(final String date) {
        //Заспависываем плашку в шторки
        if (AppStateManager.getAppIsPaused()) {
            notifyFail(date);
            // Same one-shot resume pattern as showOK, ending in the failure alert instead.
            AppStateManager.addEvent("APP_RESUMED", new IEventsListener() {
                @Override
                public void invoke(Object... param) {
                    AppStateManager.removeEvent("APP_RESUMED", this);
                    cancelNotify();
                    showFailAlertDialog(date);
                }
            });
        } else {
            showFailAlertDialog(date);
        }
    }

    private static void showFailAlertDialog(String date) {
        hideWaitForPaymentResultDialog();
        UI.showSystemAlert(date, UI.getLangString(R.string.premium_payment_fail), UI.getLangString(R.string.close), null);
    }

    public static void hideWaitForPaymentResultDialog() {
        // Does nothing before the first wait dialog has been created.
        if(mWaitForPaymentCompleteDialog != null) {
            mWaitForPaymentCompleteDialog.dismiss();
        }
    }

    public static void showWaitForPaymentResultDialog() {
        // Dismisses any previous wait dialog, so only the newest one is tracked.
        hideWaitForPaymentResultDialog();
        mWaitForPaymentCompleteDialog = UI.createSystemAlert(UI.getLangString(R.string.wait_for_payment_complete));
    }
}
