/*
 * Keeps at most one premium timer panel on screen, held in a static field. showTimer builds the
 * panel only when none exists, registers a listener so that any main-view change hides it, and
 * places it over the main layout. hide detaches the panel from that layer and then calls
 * stopAndDestruct, which unregisters the listener, destroys the panel and clears the field.
 * Clearing the field lets the next showTimer build a fresh panel. For partner subscribers, the
 * panel's unsubscribe event is wired to send the unsubscribe SMS and an analytics event.
 */
package p4t.smdg.modules.premium_timer;

import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.helpers.MainViewManager;
import p4t.smdg.core.framework.money.purchases.SubscriptorHelper;
import p4t.smdg.core.framework.stats.AnalyticsModule;

public class PremiumTimerManager {
    private static PremiumTimerUI mPremiumTimerUI = null;

    /**
     * One listener instance is kept in a static field so that the object registered in showTimer
     * is the same one removed in stopAndDestruct.
     */
    private static IEventsListener mOnMainViewChanged = new IEventsListener(){
        @Override
        public void invoke(Object... obj) {
            hide();
        }
    };

    /*****************************************************************
     *                                                               *
     *              public static methods                            *
     *                                                               *
     *****************************************************************/

    //***************************************************************
    //  showTimer - shows vip timer
    //***************************************************************
    public static void showTimer(){
        // Repeated calls while a panel exists do nothing.
        if(mPremiumTimerUI == null){
            mPremiumTimerUI = new PremiumTimerUI();
            // The listener is attached only for partner subscribers, the same condition
            // PremiumTimerUI uses to show its unsubscribe link.
            if (SubscriptorHelper.isPartnerSubscritor()) mPremiumTimerUI.addEvent(PremiumTimerUI.ON_UNSUBSCRIBE_CLICK, new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    SubscriptorHelper.sendUnsubscribeSms();
                    AnalyticsModule.sendYMStats("нажатие_на_отписку");
                }
            });
            MainViewManager.addEvent(mOnMainViewChanged);
            UI.changeOverMainLayout(mPremiumTimerUI);
        }
    }

    //***************************************************************
    //  hide - hides vip timer
    //***************************************************************
    public static void hide(){
        if (mPremiumTimerUI != null){
            UI.removeFromOverMainLayout(mPremiumTimerUI);
            // Removal from the over-main layer comes first, because stopAndDestruct on its own
            // only destroys the panel and leaves the layout untouched.
            stopAndDestruct();
        }
    }

    //***************************************************************
    //  stopAndDestruct - stops main job and destruct element
    //***************************************************************
    public static void stopAndDestruct(){
        if (mPremiumTimerUI != null){
            MainViewManager.removeEvent(mOnMainViewChanged);
            mPremiumTimerUI.stopAndDestruct();
            // A null field makes later hide and stopAndDestruct calls no-ops until showTimer runs
            // again.
            mPremiumTimerUI = null;
        }
    }
}
