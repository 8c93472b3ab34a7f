/*
 * Static holder for a gold balance and an exchange-rate JSON array. The platform price lookup is
 * passed to PPBankVars.
 */
package p4t.smdg.core.framework.money;

import net.sf.json.JSONArray;

import p4t.smdg.core.framework.platformproxy.PPBankVars;

public class BankVars {
    public static double golds = 0f;
    public static JSONArray exchangeRateArray;

    /**
     * Each new instance replaces the shared static array with an empty one.
     */
    public BankVars() {
        exchangeRateArray = new JSONArray();
    }

    public static double getPriceInPlatformCurrency(int priceInGolds) {
        return PPBankVars.getPriceInPlatformCurrency(priceInGolds);
    }
}
