/*
 * Chooses the pager creator that matches the partner code in the string resources. Code 0 gives
 * Google Play, 1 gives MTouche and 2 gives Indosat.
 */
package p4t.smdg.modules.payments;

import p4t.smdg.R;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.modules.payments.google_play.GooglePlayUICreator;
import p4t.smdg.modules.payments.indosat.IndosatUICreator;
import p4t.smdg.modules.payments.m_touche.MToucheUICreator;

public class PaymentsUIFactory {
    public static AbstractPaymentsUICreator getUIs(){
        AbstractPaymentsUICreator tmpUI = null;

        // This is the same code BuyPremiumManager checks. Any other value, such as 3, leaves tmpUI
        // null, and null is returned.
        int tmpHelperCode = Integer.parseInt(UI.getLangString(R.string.partner));
        switch (tmpHelperCode) {
            case 0:
                tmpUI = new GooglePlayUICreator();
                break;
            case 1:
                tmpUI = new MToucheUICreator();
                break;
            case 2:
                tmpUI = new IndosatUICreator();
                break;
        }

        return tmpUI;
    }
}
