// Stand-in for the Google Play in-app billing helper's Inventory, which is not in this code.
// Part of the billing stand-in: the inventory owns only what a test's store sold and nobody consumed.
package p4t.smdg.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases;

    Inventory(Map<String, Purchase> pPurchases) {
        mPurchases = new HashMap<String, Purchase>(pPurchases);
    }

    public Purchase getPurchase(String pSku) {
        return mPurchases.get(pSku);
    }
}
