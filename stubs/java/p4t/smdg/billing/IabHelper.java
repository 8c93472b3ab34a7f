// Stand-in for the Google Play in-app billing helper (IabHelper) the app keeps in this package,
// which is not in this code. A billing stand-in that answers unpaid: every call is answered on the
// main thread with billing unavailable, and no purchase is ever reported.
package p4t.smdg.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    // Google Play billing response code BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
    private static final int BILLING_UNAVAILABLE = 3;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context pContext, String pBase64PublicKey) {
    }

    public void enableDebugLogging(boolean pEnable, String pTag) {
    }

    public void startSetup(final OnIabSetupFinishedListener pListener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                pListener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE));
            }
        });
    }

    public void launchPurchaseFlow(Activity pActivity, String pSku, int pRequestCode,
                                   final OnIabPurchaseFinishedListener pListener, String pExtraData) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                pListener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE), null);
            }
        });
    }

    /**
     * No purchase activity is ever started, so no result is this helper's.
     */
    public boolean handleActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        return false;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener pListener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                pListener.onQueryInventoryFinished(new IabResult(BILLING_UNAVAILABLE), new Inventory());
            }
        });
    }

    public void consumeAsync(final Purchase pPurchase, final OnConsumeFinishedListener pListener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                pListener.onConsumeFinished(pPurchase, new IabResult(BILLING_UNAVAILABLE));
            }
        });
    }

    /**
     * Holds nothing, so it is safe at any time.
     */
    public void dispose() {
    }
}
