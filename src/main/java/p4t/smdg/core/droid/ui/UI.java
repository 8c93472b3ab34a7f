/*
 * Static hub for UI access. init stores the FragmentActivity that every other method uses as
 * context, string source and fragment manager, and computes the card avatar size. It also wraps
 * image loading, a progress dialog tied to the class that opened it, alert dialogs, toasts
 * deduplicated per message ID for two seconds, and fragment swaps into the main and overlay
 * containers. Methods that read mUIContext directly assume init has run; getLangString returns an
 * empty string instead. The overlay methods switch a touch-blocking layer on with adds and off
 * with removals. changeMainLayout destroys the previous page before replacing it.
 */
package p4t.smdg.core.droid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;
import java.util.Map;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.ui.managers.ProgressDialogManager;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.IDestructible;

public class UI {

    /**
     * Class of the last showProgress caller; only that class, or SMActivity, can close the dialog
     * through stopProgressDialog.
     */
    private static Class mProgressCaller = null;

    private static FragmentActivity mUIContext = null;

    /**
     * Holds a pixel size computed by GeneralInfo.calculatePixels from 200 during UI.init; get
     * returns 0 before init.
     */
    public static class CardAvaSize {

        private static int mSize = 0;

        private static void set() {
            mSize = GeneralInfo.getInstance().calculatePixels(200);
        }

        public static int get() {
            return mSize;
        }
    }

    public static void loadBitmapToImageView(int callerID, ImageView imageView, String url) {
        NextPhotoManager.getInstance().showImage(callerID, imageView, url, true);
    }

    public static void loadBitmapToImageView(int callerID, ImageView imageView, String url, boolean isFadeInAnimation) {
        NextPhotoManager.getInstance().showImage(callerID, imageView, url, true, isFadeInAnimation, null);
    }

    /**
     * A later showProgress overwrites the stored caller, so the earlier caller can no longer stop
     * the dialog.
     */
    public static void showProgress(Class caller) {
        mProgressCaller = caller;
        ProgressDialogManager.showStandardProgress(null, null, false, null, null, null);
    }

    public static void showProgress(Class caller, String title, String message) {
        mProgressCaller = caller;
        ProgressDialogManager.showStandardProgress(title, message);
    }

    public static void stopProgressDialog(Class caller) {

        // Class objects are compared by reference. After showProgress(A.class),
        // stopProgressDialog(B.class) does nothing, while stopProgressDialog(A.class) or
        // stopProgressDialog(SMActivity.class) closes the dialog and clears the caller.
        if (mProgressCaller == caller || caller == SMActivity.class) {
            ProgressDialogManager.stopProgressDialog();
            mProgressCaller = null;
        }
    }

    /**
     * This resolves to showSystemAlert, so the returned dialog is already shown.
     */
    public static AlertDialog createSystemAlert(String message) {
        return createSystemAlert(message, mUIContext.getString(R.string.OK));
    }

    /**
     * Shows the alert the same way as the String overload but discards the dialog.
     */
    public static void createSystemAlert(int messageID) {
        createSystemAlert(mUIContext.getString(messageID), mUIContext.getString(R.string.OK));
    }

    public static AlertDialog showSystemAlert(String message, IListener listener) {
        final AlertDialog tmpDialog = createSystemAlert(message, mUIContext.getString(R.string.OK), listener);
        tmpDialog.show();
        return tmpDialog;
    }

    /**
     * Despite the name, this shows the dialog through showSystemAlert.
     */
    public static AlertDialog createSystemAlert(int messageID, IListener listener) {
        return showSystemAlert(mUIContext.getString(messageID), mUIContext.getString(R.string.OK), listener);
    }

    public static AlertDialog createSystemAlert(String message, String buttonText) {
        return showSystemAlert(message, buttonText, null);
    }

    /**
     * Builds the dialog without showing it; callers call show. It is non-cancelable, so its single
     * button is the only way to close it, and the listener runs before dismiss.
     */
    private static AlertDialog createSystemAlert(final String message, final String buttonText, final IListener listener) {

        final AlertDialog tmpAlertDialog = new AlertDialog.Builder(UI.getUIContext()).create();

        tmpAlertDialog.setMessage(message);

        tmpAlertDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (listener != null)
                    listener.onCall();

                tmpAlertDialog.dismiss();
            }
        });

        tmpAlertDialog.setCanceledOnTouchOutside(false);
        tmpAlertDialog.setCancelable(false);

        return tmpAlertDialog;
    }

    public static AlertDialog showSystemAlert(final String message, final String buttonText, final IListener listener) {

        final AlertDialog tmpDialog = createSystemAlert(message, buttonText, listener);
        tmpDialog.show();

        return tmpDialog;
    }

    public static AlertDialog showSystemAlert(final String title, final String message, final String buttonText, final IListener listener) {

        // This delegates to the six-argument variant with no second button and no second listener;
        // that variant calls show itself.
        final AlertDialog tmpDialog = showSystemAlert(title, message, buttonText, null, listener, null);
        tmpDialog.show();

        return tmpDialog;
    }

    public static AlertDialog showTitledOKAlert(final String title, final String message, final IListener listener) {
        // The dialog is built untitled and gets its title before being shown.
        final AlertDialog tmpDialog = createSystemAlert(message, mUIContext.getString(R.string.OK), listener);
        tmpDialog.setTitle(title);
        tmpDialog.show();
        return tmpDialog;
    }

    /**
     * Each button is added only when its text is non-null; its listener, if any, runs before the
     * dialog is dismissed.
     */
    public static AlertDialog showSystemAlert(final String title, final String message, final String buttonText, final String button2Text, final IListener listener, final IListener listener2) {

        final AlertDialog tmpAlertDialog = new AlertDialog.Builder(UI.getUIContext()).create();

        tmpAlertDialog.setTitle(title);
        tmpAlertDialog.setMessage(message);

        if (buttonText != null) {

            tmpAlertDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (listener != null)
                        listener.onCall();

                    tmpAlertDialog.dismiss();
                }
            });
        }

        if (button2Text != null) {

            tmpAlertDialog.setButton2(button2Text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (listener2 != null)
                        listener2.onCall();

                    tmpAlertDialog.dismiss();
                }
            });
        }

        tmpAlertDialog.setCanceledOnTouchOutside(false);
        tmpAlertDialog.setCancelable(false);

        tmpAlertDialog.show();

        return tmpAlertDialog;
    }

    public static AlertDialog createSystemAlert(final String message, final String buttonText, final String button2Text, final IListener listener, final IListener listener2) {
        // Passes an empty string as the title to the shared builder, which shows the dialog.
        return showSystemAlert("", message, buttonText, button2Text, listener, listener2);
    }

    public static AlertDialog showYesNoAlert(final String message, final IListener yesListener, final IListener noListener) {

        final AlertDialog tmpAlertDialog = new AlertDialog.Builder(UI.getUIContext()).create();

        tmpAlertDialog.setMessage(message);

        // Button labels come from the yes and no string resources, so they follow the device
        // language.
        tmpAlertDialog.setButton(mUIContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (yesListener != null)
                    yesListener.onCall();

                tmpAlertDialog.dismiss();
            }
        });

        tmpAlertDialog.setButton2(mUIContext.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (noListener != null)
                    noListener.onCall();

                tmpAlertDialog.dismiss();
            }
        });

        tmpAlertDialog.setCanceledOnTouchOutside(false);
        tmpAlertDialog.setCancelable(false);

        tmpAlertDialog.show();

        return tmpAlertDialog;
    }

    /**
     * Must run before any method that reads mUIContext or CardAvaSize.get.
     */
    public static void init(FragmentActivity mFragment) {
        setUiContext(mFragment);
        UI.CardAvaSize.set();
    }

    private static void setUiContext(FragmentActivity mFragment) {
        mUIContext = mFragment;
    }

    public static FragmentActivity getUIContext() {
        return mUIContext;
    }

    public static View getMainLayout() {
        return mUIContext.findViewById(R.id.flMainLayout);
    }

    public static LayoutInflater getLayoutInflater() {
        return (LayoutInflater) mUIContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static View getMainContainer() {
        return mUIContext.findViewById(android.R.id.content);
    }

    public static String getLangString(int id) {
        // This is the only accessor that tolerates a missing context, returning an empty string in
        // that case.
        return mUIContext == null ? "" : mUIContext.getString(id);
    }

    /**
     * Maps a toast message ID to the time it was shown; an entry blocks repeats until it is
     * removed 2000 ms later. The map is created on first use.
     */
    private static Map<Object, Long> mToastMap = null;

    private static void showToast(final int messageID, final int gravity) {

        if (mToastMap == null) {
            mToastMap = new HashMap<Object, Long>();
        }

        // Deduplication by ID: with a toast shown at t=0, a call at t=1500 is dropped, and a call
        // at t=2100 shows again once the delayed removal has run.
        if (mToastMap.get(messageID) == null) {

            mToastMap.put(messageID, System.currentTimeMillis());

            // Showing goes through runOnUiThread, so callers need not be on the UI thread.
            UI.getUIContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast tmpToast = Toast.makeText(UI.getUIContext(), messageID, Toast.LENGTH_LONG);
                    tmpToast.setGravity(gravity, 0, 0);
                    tmpToast.show();
                }
            });

            // Removal is posted to GeneralInfo's main handler; the stored timestamp itself is
            // never read.
            GeneralInfo.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mToastMap != null) {
                        mToastMap.remove(messageID);
                    }
                }
            }, 2000);
        }
    }

    public static void showPopupByID(final int messageID) {
        showToast(messageID, Gravity.NO_GRAVITY);
    }

    public static void showPopupByID(final int messageID, final int gravity) {
        showToast(messageID, gravity);
    }

    /**
     * Unlike showPopupByID, string messages are not deduplicated.
     */
    public static void showPopup(final String message) {

        UI.getUIContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast tmpToast = Toast.makeText(UI.getUIContext(), message, Toast.LENGTH_LONG);
                tmpToast.show();
            }
        });
    }

    /**
     * Without a context, the problem is only reported and logged. Otherwise touches are blocked,
     * and any overlay content is replaced.
     */
    public static void changeOverMainLayout(ICanBeDisplayed page) {

        if (UI.getUIContext() == null) {
            Exception tmpException = new Exception("changeOverMainLayout no UIContext");
            BugSenseHandler.sendException(tmpException);
            Out.err(tmpException);
        } else {

            enableBlockLayer();

            FragmentTransaction tmpTransaction = UI.getUIContext().getSupportFragmentManager().beginTransaction();
            tmpTransaction.replace(R.id.flOverMainLayout, page.getUI().getFragment());
            tmpTransaction.addToBackStack(null);
            tmpTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Returning true consumes every touch that reaches the block layer, so it is not handled
     * further while an overlay page is shown.
     */
    private static void enableBlockLayer() {

        UI.getUIContext().findViewById(R.id.flBlockLayout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    /**
     * This only clears the listener; the block layer itself stays in the layout.
     */
    public static void disableBlockLayer() {
        UI.getUIContext().findViewById(R.id.flBlockLayout).setOnTouchListener(null);
    }

    /**
     * Unlike changeOverMainLayout, add stacks the page on top of any fragments already in the
     * overlay container.
     */
    public static void addToOverMainLayout(ICanBeDisplayed page) {

        if (UI.getUIContext() == null) {
            Exception tmpException = new Exception("changeOverMainLayout no UIContext");
            BugSenseHandler.sendException(tmpException);
            Out.err(tmpException);
        } else {

            enableBlockLayer();

            FragmentTransaction tmpTransaction = UI.getUIContext().getSupportFragmentManager().beginTransaction();
            tmpTransaction.add(R.id.flOverMainLayout, page.getUI().getFragment());
            tmpTransaction.addToBackStack(null);
            tmpTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * There is no context check here; the block layer is released before the page's fragment is
     * removed.
     */
    public static void removeFromOverMainLayout(ICanBeDisplayed page) {

        disableBlockLayer();

        FragmentManager tmpFM = UI.getUIContext().getSupportFragmentManager();

        FragmentTransaction tmpTransaction = tmpFM.beginTransaction();
        tmpTransaction.remove(page.getUI().getFragment());
        tmpTransaction.addToBackStack(null);
        tmpTransaction.commitAllowingStateLoss();
    }

    /**
     * Page currently in flMainLayout; it is destroyed when changeMainLayout installs another page.
     */
    private static ICanBeDisplayed mCurrentView = null;

    public static void changeMainLayout(ICanBeDisplayed page) {

        if (UI.getUIContext() == null) {
            GeneralInfo.getInstance().sendWarning(new Exception("changeMainLayout no UIContext"), false);
        } else if (!(page instanceof IDestructible)) {
            GeneralInfo.getInstance().sendWarning(new Exception("changeMainView: TARGET IS NOT IDestructible"), true);
        } else {

            // The old page is destroyed before the transaction, which also destroys its fragment's
            // event dispatcher while the fragment is still in the container.
            if (mCurrentView != null && mCurrentView instanceof IDestructible) {
                ((IDestructible) mCurrentView).stopAndDestruct();
            }

            mCurrentView = page;

            FragmentTransaction tmpTransaction = UI.getUIContext().getSupportFragmentManager().beginTransaction();
            // Each replacement adds an unnamed back-stack entry.
            tmpTransaction.replace(R.id.flMainLayout, mCurrentView.getUI().getFragment());
            tmpTransaction.addToBackStack(null);
            tmpTransaction.commitAllowingStateLoss();
        }
    }
}
