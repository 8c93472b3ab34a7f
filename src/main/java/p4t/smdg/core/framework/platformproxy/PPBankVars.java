/*
 * Converts a price in the in-game currency into the platform currency using rows of
 * BankVars.exchangeRateArray. Rows are scanned in order and the first whose column 0 is at least
 * the price supplies column 2. Returns 0.0 when there are no rows or none match.
 */
package p4t.smdg.core.framework.platformproxy;

import net.sf.json.JSONArray;

import p4t.smdg.core.framework.money.BankVars;
import p4t.smdg.modules.auth.AuthManager;

public class PPBankVars {

    public static double getPriceInPlatformCurrency(double priceInGolden) {

        double tmpResult = 0.0;

        if(BankVars.exchangeRateArray != null) {

            for(int i=0  ;  i<BankVars.exchangeRateArray.size() ; i++ ) {

                JSONArray tmp = BankVars.exchangeRateArray.getJSONArray(i);

                // The first matching row wins: rows [10,..,500] and [50,..,2000] with price 30
                // pick the second, and prefix 0xC00000000000000L yields ceil(2000/100) = 20.
                if(tmp.optInt(0) >= priceInGolden) {

                    switch (AuthManager.PLATFORM_PREFIX) {

                        case "0xC00000000000000L" :

                            tmpResult = Math.ceil((double) tmp.optDouble(2)/100);

                            break;

                        case "0xE00000000000000L" :

                            tmpResult = tmp.optDouble(2);

                            break;

                        default :

                            tmpResult = tmp.optDouble(2);

                            break;

                    }

                    return tmpResult;

                }

            }

            return tmpResult;
        } else {
            return tmpResult;
        }
    }

}
