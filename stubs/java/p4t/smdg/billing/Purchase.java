// Stand-in for the Google Play in-app billing helper's Purchase, which is not in this code.
// Part of the billing stand-in: only a test's store (IabHelper.sStore) creates purchases.
package p4t.smdg.billing;

import net.sf.json.JSONObject;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String pSku, String pDeveloperPayload) {
        mSku = pSku;
        mDeveloperPayload = pDeveloperPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /** The purchase as the store describes it. */
    public String getOriginalJson() {
        JSONObject tmpJson = new JSONObject();
        tmpJson.put("productId", mSku);
        tmpJson.put("developerPayload", mDeveloperPayload);
        return tmpJson.toString();
    }
}
