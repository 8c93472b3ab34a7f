/*
 * Holds the constants for the SMS VIP products (ids, prices and durations in days and hours), with
 * mProductMap linking a product id to the hours it grants.
 */
package p4t.smdg.core.framework.money.purchases.m_touche;

import java.util.HashMap;
import java.util.Map;

public class MTouchePurchases {
    /**
     * The status check looks up the saved product id here. Only TOKEN is registered, so 23 maps to
     * 72.
     */
    public static Map<Integer, Integer> mProductMap = new HashMap<Integer, Integer>();
    static {
        mProductMap.put(PRODUCT.TOKEN, HOUR.TOKEN);
    }
    public static class PRICE {
        public static final int TOKEN = 3000;
        public static final int GOLD = 5000;
        public static final int PLATINUM = 15000;
    }
    public static class PRODUCT {
        public static final int TOKEN = 23;
        public static final int GOLD = 24;
        public static final int PLATINUM = 25;
    }
    public static class DAY {
        public static final int TOKEN = 3;
        public static final int GOLD = 7;
        public static final int PLATINUM = 30;
    }
    /**
     * Each value is the matching DAY value times 24: 3 × 24 = 72, 7 × 24 = 168, 30 × 24 = 720.
     */
    public static class HOUR {
        public static final int TOKEN = 72;
        public static final int GOLD = 168;
        public static final int PLATINUM = 720;
    }
}
