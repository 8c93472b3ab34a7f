// Stand-in for the Google Play in-app billing helper (IabHelper) the app keeps in this package,
// which is not in this code. A billing stand-in that answers unpaid: every call is answered on the
// main thread with billing unavailable, and no purchase is ever reported. Only a test may put a Store
// behind it (sStore), whose purchases it then reports and keeps until they are consumed.
package p4t.smdg.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    // Google Play billing response code BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
    private static final int BILLING_UNAVAILABLE = 3;

    private static final int OK = 0;
    private static final int ERROR = 6;

    /** The store behind the helper: null, unless a test gives one. */
    public interface Store {
        /** The purchase of that SKU with that payload, or null when it is refused. */
        Purchase buy(String pSku, String pDeveloperPayload);
    }

    public static Store sStore;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Purchase> mOwned = new HashMap<String, Purchase>();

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
                pListener.onIabSetupFinished(new IabResult(sStore == null ? BILLING_UNAVAILABLE : OK));
            }
        });
    }

    public void launchPurchaseFlow(Activity pActivity, String pSku, int pRequestCode,
                                   final OnIabPurchaseFinishedListener pListener, String pExtraData) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Purchase tmpPurchase = sStore == null ? null : sStore.buy(pSku, pExtraData);
                if (tmpPurchase != null) mOwned.put(pSku, tmpPurchase);
                pListener.onIabPurchaseFinished(new IabResult(sStore == null ? BILLING_UNAVAILABLE : tmpPurchase == null ? ERROR : OK), tmpPurchase);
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
                pListener.onQueryInventoryFinished(new IabResult(sStore == null ? BILLING_UNAVAILABLE : OK), new Inventory(mOwned));
            }
        });
    }

    public void consumeAsync(final Purchase pPurchase, final OnConsumeFinishedListener pListener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean tmpOwned = sStore != null && mOwned.remove(pPurchase.getSku()) != null;
                pListener.onConsumeFinished(pPurchase, new IabResult(tmpOwned ? OK : BILLING_UNAVAILABLE));
            }
        });
    }

    /**
     * Holds nothing, so it is safe at any time.
     */
    public void dispose() {
    }
}
