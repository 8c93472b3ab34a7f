/*
 * Opens and closes the premium purchase overlay through static state that holds at most one model
 * reference. showPayments() builds a BuyPremiumModel and announces ON_PREMIUM_SHOW. It then
 * registers a back action and a main-view-change listener, both of which call hidePayments(), and
 * puts the model's UI over the main layout. hidePayments() undoes these steps and then calls
 * stopAndDestruct(), which clears the back action and destroys the model.
 */
package p4t.smdg.modules.payments;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.MainViewManager;
import p4t.smdg.core.framework.money.purchases.indosat.IndosatSmsProcessor;
import p4t.smdg.core.framework.money.purchases.m_touche.MToucheSmsProcessor;

public class BuyPremiumManager {
    public static final String					ON_PREMIUM_SHOW	        = "ON_PREMIUM_SHOW";
    public static final String					ON_PREMIUM_HIDE	        = "ON_PREMIUM_HIDE";

    private static BuyPremiumModel mBuyPremiumModel                     = null;

    /**
     * Any change of the main view closes the overlay, so it never outlives the screen it was
     * opened over.
     */
    private static IEventsListener mOnMainViewChanged                   = new IEventsListener() {
                                                                            @Override
                                                                            public void invoke(Object... params) {
                                                                                hidePayments();
                                                                            }
                                                                        };

    public static void showPayments() {
        // The partner code is read from a string resource and must parse as an integer, or this
        // throws a NumberFormatException. For codes 1 and 2, a pending SMS payment from that
        // processor shows an alert instead of opening the store again.
        int tmpHelperCode = Integer.parseInt(UI.getLangString(R.string.partner));
        if(tmpHelperCode == 1 && MToucheSmsProcessor.getSms() != null){
            UI.createSystemAlert(UI.getLangString(R.string.wait_for_payment_complete));
        }else if(tmpHelperCode == 2 && IndosatSmsProcessor.getSms() != null){
            UI.createSystemAlert(UI.getLangString(R.string.wait_for_payment_complete));
        }else{
            mBuyPremiumModel = new BuyPremiumModel();
            GlobalEventDispatcher.getInstance().dispatchEvent(ON_PREMIUM_SHOW);

            // The back key closes the overlay. This action is keyed by this class, which is why
            // stopAndDestruct() clears it by the same key.
            BackStackManager.setBackAction(BuyPremiumManager.class, new IListener() {

                @Override
                public void onCall(Object... params) {
                    hidePayments();
                }
            });

            MainViewManager.addEvent(mOnMainViewChanged);

            UI.changeOverMainLayout(mBuyPremiumModel);
        }

    }

    /**
     * Does nothing when no model is held, so repeated calls from the back key and the view-change
     * listener are harmless.
     */
    public static void hidePayments() {
        if (mBuyPremiumModel != null) {
            GlobalEventDispatcher.getInstance().dispatchEvent(ON_PREMIUM_HIDE);
            // The listener is removed before the model is destroyed, so a later main view change
            // does not call back into a torn-down overlay.
            MainViewManager.removeEvent(mOnMainViewChanged);
            UI.removeFromOverMainLayout(mBuyPremiumModel);
            stopAndDestruct();
        }
    }

    /**
     * The back action is cleared even when no model exists. The model is destroyed and then
     * dropped, so the next showPayments() starts fresh.
     */
    public static void stopAndDestruct() {

        BackStackManager.clearBackAction(BuyPremiumManager.class);

        if (mBuyPremiumModel != null) {
            mBuyPremiumModel.stopAndDestruct();
            mBuyPremiumModel = null;
        }
    }

}
