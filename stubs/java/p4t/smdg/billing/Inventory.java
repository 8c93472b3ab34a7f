// Stand-in for the Google Play in-app billing helper's Inventory, which is not in this code.
// Part of the billing stand-in that answers unpaid: the inventory owns nothing.
package p4t.smdg.billing;

public class Inventory {
    public Purchase getPurchase(String pSku) {
        return null;
    }
}
