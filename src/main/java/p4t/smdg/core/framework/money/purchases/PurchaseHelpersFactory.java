/*
 * Picks the purchase helper that matches the partner configured in the app's resources.
 */
package p4t.smdg.core.framework.money.purchases;

import p4t.smdg.core.framework.money.purchases.google_play.GooglePurchaseHelper;
import p4t.smdg.core.framework.money.purchases.indosat.IndosatPurchaseHelper;
import p4t.smdg.core.framework.money.purchases.m_touche.MTouchePurchaseHelper;

public class PurchaseHelpersFactory {

    public static AbstractPurchaseHelper getHelper() {
        AbstractPurchaseHelper helper = null;

        // Google Play gets a new helper on each call, while the other two partners reuse shared
        // instances from getInstance. An unknown partner ID returns null, so callers must check
        // the result.
        switch (Partners.getPartnerId()) {
            case Partners.GOOGLE_PLAY:
                helper = new GooglePurchaseHelper();
                break;
            case Partners.M_TOUCHE:
                helper = MTouchePurchaseHelper.getInstance();
                break;
            case Partners.INDOSAT:
                helper = IndosatPurchaseHelper.getInstance();
                break;
            default:
        }

        return helper;
    }

}
