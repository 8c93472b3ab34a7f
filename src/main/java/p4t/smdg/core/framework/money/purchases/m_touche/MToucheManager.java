/*
 * Thin entry points that run MToucheTransactor.init and call MTouchePurchaseHelper.getInstance for
 * their side effects.
 */
package p4t.smdg.core.framework.money.purchases.m_touche;

public class MToucheManager {

    public static void initTransactor() {
        MToucheTransactor.init();
    }

    public static void initHelper() {
        MTouchePurchaseHelper.getInstance();
    }

}
