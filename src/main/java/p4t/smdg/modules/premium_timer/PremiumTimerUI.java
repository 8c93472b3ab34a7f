/*
 * Shows the remaining VIP time as a countdown that refreshes once a second, plus an unsubscribe
 * link for partner subscribers. The constructor defers all setup until ON_ADDED_TO_STAGE.
 * onAddedToStage then registers a back action, which hides the panel through PremiumTimerManager,
 * and starts the timer. Every callback checks mIsDead first, so posted runnables, clicks and
 * events that arrive after stopAndDestruct do nothing. A click on the unsubscribe link dispatches
 * ON_UNSUBSCRIBE_CLICK on this object for whoever registered for it.
 */
package p4t.smdg.modules.premium_timer;

import android.view.View;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.money.purchases.SubscriptorHelper;

public class PremiumTimerUI extends ObjectUI implements ICanBeDisplayed {
    // Event types:
    public static final String ON_UNSUBSCRIBE_CLICK = "ON_UNSUBSCRIBE_CLICK";
    /*****************************************************************
     *                                                               *
     *                           constructor                         *
     *                                                               *
     *****************************************************************/
    public PremiumTimerUI() {
        super(R.layout.m_premium_stats);
        // The stage listener is added only if the object is still alive after the base constructor
        // runs.
        if (!mIsDead){
            addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    if (!mIsDead) onAddedToStage();
                }
            });
        }
    }

    /*****************************************************************
     *                                                               *
     *              public and protected methods                     *
     *                                                               *
     *****************************************************************/

    //***************************************************************
    //  onAddedToStage - adds logic to view
    //***************************************************************
    public void onAddedToStage(){
        // check security
        if (mIsDead) return;
        // The back action is keyed by this class, and stopAndDestruct clears it with the same key.
        // Hiding goes through the manager, so its static reference is cleared as well.
        BackStackManager.setBackAction(PremiumTimerUI.class, new IListener() {
            @Override
            public void onCall(Object... args) {
                PremiumTimerManager.hide();
            }
        });
        initTimer();
    }

    //***************************************************************
    //  stopAndDestruct - stops main job and destruct element
    //***************************************************************
    @Override
    public void stopAndDestruct(){
        if (!mIsDead){
            mIsDead = true;
            BackStackManager.clearBackAction(PremiumTimerUI.class);
            super.stopAndDestruct();
        }
    }

    //***************************************************************
    //  getUI - implementing interface
    //***************************************************************
    @Override
    public ObjectUI getUI() {
        return this;
    }

    /*****************************************************************
     *                                                               *
     *              private and helpers methods                      *
     *                                                               *
     *****************************************************************/

    //***************************************************************
    //  initTimer - init function
    //***************************************************************
    private void initTimer(){
        // check security
        if (mIsDead) return;
        // The lookup needs the inflated layout, which is available once the view is on stage.
        final TextView tmpTxtPremiumCounter = (TextView) mMainView.findViewById(R.id.txtPremiumCounter);
        // post runs the first tick on the view's thread. The same Runnable then reschedules itself
        // with postDelayed(this, 1000), giving one refresh per second.
        tmpTxtPremiumCounter.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsDead){
                    // The value is read from GeneralInfo again on each tick instead of being
                    // counted down locally, so the display follows whatever updates that source.
                    long tmpVipSecondsLeft = GeneralInfo.getInstance().getVIPseconds();
                    tmpTxtPremiumCounter.setText(getTimeLeft(tmpVipSecondsLeft));
                    // Rescheduling stops once the value is zero or below, and the last text stays
                    // on screen. The mIsDead check above also ends the loop after destruction.
                    if (tmpVipSecondsLeft > 0) tmpTxtPremiumCounter.postDelayed(this, 1000);
                }
            }
        });

        // For non-partner subscribers the link keeps its layout-defined visibility and gets no
        // click handler.
        TextView tmpCancelSubscribe = (TextView) mMainView.findViewById(R.id.txtPremiumUnsub);
        if (SubscriptorHelper.isPartnerSubscritor()) {
            tmpCancelSubscribe.setVisibility(View.VISIBLE);
            tmpCancelSubscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsDead){
                        dispatchEvent(PremiumTimerUI.ON_UNSUBSCRIBE_CLICK);
                        // Hiding the link after the first click stops repeated taps from
                        // dispatching the unsubscribe event again. The please-wait popup stays up
                        // while the request runs.
                        v.setVisibility(View.GONE);
                        UI.showPopupByID(R.string.please_wait);
                    }
                }
            });
        }
    }

    //***************************************************************
    //  getTimeLeft - get string which contains time left
    //***************************************************************
    private String getTimeLeft(long pSecondsLeft){
        // check security
        if (mIsDead) return null;
        // init
        StringBuilder tmpVipLeft = new StringBuilder();
        // The total is split into hours, minutes and seconds. For example, 3725 gives hours
        // floor(3725/3600)=1, minutes floor(125/60)=2 and seconds 125-120=5.
        int tmpHoursLeft = (int)Math.floor(pSecondsLeft / 3600.0);
        int tmpMinutesLeft = (int)Math.floor((pSecondsLeft - tmpHoursLeft * 3600) /  60.0);
        int tmpSecondsLeft = (int)Math.floor(pSecondsLeft - tmpHoursLeft * 3600 - tmpMinutesLeft * 60);
        // The cap is applied after minutes and seconds are computed, so they still reflect the
        // real total. Only the hour field is limited, to at most four digits.
        if (tmpHoursLeft > 9999) tmpHoursLeft = 9999;
        // Values below 10 get a leading zero, so 1 becomes 01. Each field is followed by its
        // localized unit suffix, and fields are separated by colons.
        tmpVipLeft.append( (tmpHoursLeft > 9) ? tmpHoursLeft : "0" + tmpHoursLeft);
        tmpVipLeft.append(UI.getLangString(R.string.short_h));
        tmpVipLeft.append(":");
        tmpVipLeft.append( (tmpMinutesLeft > 9) ? tmpMinutesLeft : "0" + tmpMinutesLeft);
        tmpVipLeft.append(UI.getLangString(R.string.short_m));
        tmpVipLeft.append(":");
        tmpVipLeft.append( (tmpSecondsLeft > 9) ? tmpSecondsLeft : "0" + tmpSecondsLeft);
        tmpVipLeft.append(UI.getLangString(R.string.short_s));
        String timeLeft = tmpVipLeft.toString();
        tmpVipLeft.setLength(0);
        return timeLeft;
    }
}
