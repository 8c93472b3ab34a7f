package p4t.smdg.core.framework.money.purchases;

import p4t.smdg.core.framework.money.purchases.indosat.IndosatManager;
import p4t.smdg.core.framework.money.purchases.indosat.IndosatSmsProcessor;
import p4t.smdg.core.framework.money.purchases.m_touche.MToucheManager;
import p4t.smdg.core.framework.money.purchases.m_touche.MToucheSmsProcessor;

/**
 * Routes subscription work to the partner set in R.string.partner. For Google Play or an unknown
 * id, every init and SMS method does nothing.
 */
public class SubscriptorHelper {

    /**
     * Initialize transacrot for current instered partner
     */
    public static void initTransactor() {
        switch (Partners.getPartnerId()) {
            case Partners.M_TOUCHE:
                MToucheManager.initTransactor();
                break;
            case Partners.INDOSAT:
                IndosatManager.initTransactor();
                break;
            default:
        }
    }

    /**
     * Initialize SMS billing system progressor
     */
    public static void initHelper() {
        switch (Partners.getPartnerId()) {
            case Partners.M_TOUCHE:
                MToucheManager.initHelper();
                break;
            case Partners.INDOSAT:
                IndosatManager.initHelper();
                break;
            default:
        }
    }

    public static void sendUnsubscribeSms(){
        switch (Partners.getPartnerId()) {
            case Partners.M_TOUCHE:
                MToucheSmsProcessor.sendUnsubscribeSms();
                break;
            case Partners.INDOSAT:
                IndosatSmsProcessor.sendUnsubscribeSms();
                break;
            default:
        }
    }

    /**
     * Get current partner id of transacationable partner
     *
     * @return Partner id or -1 if is not partner
     */
    public static int getPartnerSubscritorId() {

        int id;

        // The returned ids equal Partners.M_TOUCHE (1) and Partners.INDOSAT (2). Every other
        // partner gives -1.
        switch (Partners.getPartnerId()) {
            case Partners.M_TOUCHE:
                id = 1;
                break;
            case Partners.INDOSAT:
                id = 2;
                break;
            default:
                id = -1;
        }

        return id;
    }

    /**
     * Check is current partner is transcationable partner
     *
     * @return true if is transactionable partner
     */
    public static boolean isPartnerSubscritor() {
        // Each call reads the partner resource again. isAsia uses the same test, so the two always
        // return the same value.
        return Partners.getPartnerId() == Partners.M_TOUCHE
                || Partners.getPartnerId() == Partners.INDOSAT;
    }

    /**
     * Check currrent partner is partner from asian region;
     *
     * @return true if is asion partner
     */
    public static boolean isAsia() {
        return Partners.getPartnerId() == Partners.M_TOUCHE
                || Partners.getPartnerId() == Partners.INDOSAT;
    }

    /**
     * Check is current partner is google play partner
     *
     * @return true if is not goole play partner
     */
    public static boolean isNotGooglePlay() {
        // Any id above 0 counts, including ids with no constant in Partners. Negative ids return
        // false, the same as Google Play.
        return Partners.getPartnerId() > Partners.GOOGLE_PLAY;
    }


}
