/*
 * Turns the app's partner string resource into one of three integer constants, which the purchase
 * code switches on to choose a billing path.
 */
package p4t.smdg.core.framework.money.purchases;

import android.content.Context;

import p4t.smdg.R;
import p4t.smdg.core.framework.GeneralInfo;

public final class Partners {

    public static final int GOOGLE_PLAY = 0;
    public static final int M_TOUCHE = 1;
    public static final int INDOSAT = 2;

    /**
     * Get current partner id
     *
     * @return Int value represnting currrent partner
     */
    public static int getPartnerId() {

        Context ctx = GeneralInfo.getInstance().getAppContext();
        String partnerStr = ctx.getResources().getString(R.string.partner);

        // A non-numeric resource throws NumberFormatException. Values outside 0 to 2 fall through
        // to the default cases of the switches.
        return Integer.parseInt(partnerStr);
    }

}
