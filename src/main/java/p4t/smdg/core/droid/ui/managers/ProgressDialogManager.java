/*
 * Shows and stops a single spinner ProgressDialog held in a static field, so at most one dialog is
 * tracked across calls. Every change to the dialog runs through runOnUiThread on the activity
 * returned by UI.getUIContext(). The showStandardProgress overloads all funnel into the
 * six-argument form, which may first call stopProgressDialog. Both methods post to the same UI
 * thread in order, so the stop runnable clears the field before the show runnable checks it.
 */
package p4t.smdg.core.droid.ui.managers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import p4t.smdg.R;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;

public class ProgressDialogManager {

    /**
     * Non-null from its creation on the UI thread until the stopProgressDialog runnable clears it;
     * shared by all calls.
     */
    private static ProgressDialog progressDialog = null;

    public static void showStandardProgress(
            String title, String message, DialogInterface.OnCancelListener onCancelListener,
            DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnKeyListener onKeyListener,
            boolean destroyPreviousIfShowing
    ) {
        // Only reorders the arguments, moving destroyPreviousIfShowing to third place.
        showStandardProgress(title, message, destroyPreviousIfShowing, onCancelListener, onDismissListener, onKeyListener);
    }

    /**
     * @param title
     * @param message
     * @param destroyPreviousIfShowing
     * @param onCancelListener
     * @param onDismissListener
     * @param onKeyListener
     */
    public static void showStandardProgress(final String title, final String message, boolean destroyPreviousIfShowing,
                                            final DialogInterface.OnCancelListener onCancelListener,
                                            final DialogInterface.OnDismissListener onDismissListener,
                                            final DialogInterface.OnKeyListener onKeyListener) {
        final FragmentActivity activity = UI.getUIContext();
        if (ProgressDialogManager.progressDialog != null) {
            // A tracked dialog that is hidden makes this call do nothing, and so does any tracked
            // dialog when destroyPreviousIfShowing is false. Only a showing dialog with the flag
            // true is stopped and replaced.
            if (!ProgressDialogManager.progressDialog.isShowing() || !destroyPreviousIfShowing) {
                return;
            } else {
                stopProgressDialog();
            }
        }
        // With no activity, or with one that is finishing, nothing is shown.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ProgressDialogManager.progressDialog != null) {
                            // Catches a dialog created between the check above and this runnable;
                            // the exception is only passed to Out.err and no dialog is shown.
                            throw new Exception(
                                    "You must stop previous ProgressDialog before running new one.");
                        }
                        ProgressDialogManager.progressDialog = new ProgressDialog(activity);
                        // A null or empty title becomes an empty string; a null or empty message
                        // falls back to the please_wait string resource.
                        ProgressDialogManager.progressDialog.setTitle((title == null || title.length() == 0) ? "" : title);
                        ProgressDialogManager.progressDialog.setCanceledOnTouchOutside(false);
                        ProgressDialogManager.progressDialog.setMessage((message == null || message.length() == 0) ? activity.getString(R.string.please_wait) : message);
                        ProgressDialogManager.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // Without a cancel listener the user cannot cancel the dialog, so only
                        // stopProgressDialog closes it.
                        if (onCancelListener == null) {
                            ProgressDialogManager.progressDialog.setCancelable(false);
                        } else {
                            ProgressDialogManager.progressDialog.setOnCancelListener(onCancelListener);
                        }
                        ProgressDialogManager.progressDialog.setOnDismissListener(onDismissListener);
                        ProgressDialogManager.progressDialog.setOnKeyListener(onKeyListener);
                        if (activity != null) {
                            ProgressDialogManager.progressDialog.show();
                        }
                    } catch (Exception e) {
                        Out.err(e);
                    }
                }
            });
        }
    }

    /**
     * Always use this method to stop progress dialog
     */
    public static void stopProgressDialog() {
        // If no activity is available nothing is posted and the static field keeps its dialog.
        FragmentActivity activity = UI.getUIContext();
        if (activity != null) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ProgressDialogManager.progressDialog != null) {
                            if (ProgressDialogManager.progressDialog.isShowing()) {
                                // The cancel listener set at show time is for the user's cancel,
                                // so it is dropped before cancel(); dismissing fires the dismiss
                                // listener.
                                ProgressDialogManager.progressDialog.setOnCancelListener(null);
                                ProgressDialogManager.progressDialog.hide();
                                ProgressDialogManager.progressDialog.cancel();
                                ProgressDialogManager.progressDialog.dismiss();
                            }
                        }
                        // Cleared even when the dialog was not showing, so a hidden dialog no
                        // longer blocks the next showStandardProgress.
                        ProgressDialogManager.progressDialog = null;
                    }
                });
            } catch (Exception e) {
                // Only exceptions thrown while posting are caught here; errors inside the runnable
                // are not.
                Out.err(e);
            }
        }
    }

    /**
     * Launch simple progress dialog
     *
     * @param aTitle
     * @param aMessage
     */
    public static void showStandardProgress(String aTitle, String aMessage) {
        // Passes true for destroyPreviousIfShowing and no listeners, so a showing dialog is
        // replaced and the new one cannot be cancelled by the user.
        showStandardProgress(aTitle, aMessage, null, null, null, true);
    }
}
