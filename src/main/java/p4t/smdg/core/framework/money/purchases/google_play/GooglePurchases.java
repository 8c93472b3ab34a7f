/*
 * Holds billing constants: numeric product ids 19 to 21 and the Play SKUs for token, gold and
 * platinum. It also has parallel test SKUs and Google's reserved static "android.test" responses.
 * Nothing in this class ties an id to a SKU.
 */
package p4t.smdg.core.framework.money.purchases.google_play;

public class GooglePurchases
{
	public final static int VIP_TOKEN			= 19;
	public final static int VIP_GOLD_CARD		= 20;
	public final static int VIP_PLATINUM_CARD	= 21;

    public static final String GOLD_NAME	= "p4t.smdg.gold";
    public static final String TOKEN_NAME	= "p4t.smdg.token";
    public static final String PLATINUM_NAME = "p4t.smdg.platinum";
    
    public static final String GOLD_TEST	= "p4t.smdg.test_gold";
    public static final String TOKEN_TEST	= "p4t.smdg.test_token";
    public static final String PLATINUM_TEST = "p4t.smdg.test_platinum";
    
    
    /**
     * Google Play always returns a successful purchase for this reserved SKU.
     */
    public static final String SKU_TEST_purchased			= "android.test.purchased";
    private static final String SKU_TEST_canceled			= "android.test.canceled";
    private static final String SKU_TEST_refunded			= "android.test.refunded";
    private static final String SKU_TEST_item_unavailable	= "android.test.item_unavailable";
}
