/*
 * Holds constants for the SMS purchase products, namely ids, prices, hours and days, plus a map
 * from product id to the hours it grants. Only the TOKEN product is in the map, so it maps 23 to
 * 72 hours.
 */
package p4t.smdg.core.framework.money.purchases.indosat;

import java.util.HashMap;
import java.util.Map;

public class IndosatPurchases {
	public static Map<Integer, Integer> mProductMap = new HashMap<Integer, Integer>();

	static {
		mProductMap.put(PRODUCT.TOKEN, HOUR.TOKEN);
	}

	static public class PRICE {
		public static final int TOKEN = 3000;
		public static final int GOLD = 5000;
		public static final int PLATINUM = 15000;
	}

	public static class DAY {
		public static final int TOKEN = 3;
		/**
		 * Derived from hours: 168 / 24 gives 7 and 720 / 24 gives 30.
		 */
		public static final int GOLD = HOUR.GOLD / 24;
		public static final int PLATINUM = HOUR.PLATINUM / 24;
	}

	public static class HOUR {
		public static final int TOKEN = 3 * 24;
		public static final int GOLD = 168;
		public static final int PLATINUM = 720;
	}

	public static class PRODUCT {
		public static final int TOKEN = 23;
		public static final int GOLD = 24;
		public static final int PLATINUM = 25;
	}
}
