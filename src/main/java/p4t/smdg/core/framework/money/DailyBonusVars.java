/*
 * Static shared holders for a bonus day counter and bonus amounts.
 */
package p4t.smdg.core.framework.money;

import net.sf.json.JSONArray;

public class DailyBonusVars {
    public static int bonusDay = 0;
    public static JSONArray bonusAmountsArray = new JSONArray();

}
