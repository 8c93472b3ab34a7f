/*
 * Builds the fragment list for the Indosat payment flow: one IndosatSubscribeUI whose
 * PURCHASE_CLICK is passed on to the given parent with the fixed arguments 23 and 1.
 */
package p4t.smdg.modules.payments.indosat;

import android.support.v4.app.Fragment;

import java.util.List;

import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.modules.payments.AbstractPaymentsUICreator;

public class IndosatUICreator extends AbstractPaymentsUICreator {

    @Override
    public List<Fragment> create(final ObjectUI parent) {
        if (mIsDead) return null;

        IndosatSubscribeUI tmpSubscribeUI = new IndosatSubscribeUI();
        tmpSubscribeUI.addEvent("PURCHASE_CLICK", new IEventsListener() {
            @Override
            public void invoke(Object... data) {
                if (mIsDead) return;

                if (parent != null) {
                    parent.dispatchEvent("PURCHASE_CLICK", 23, 1);
                }
            }
        });

        // The fragment goes into the inherited mFragments list and that same list is returned, so
        // each call appends one more entry.
        mFragments.add(tmpSubscribeUI);
        return mFragments;
    }

    @Override
    public int getStartItemIndex() {
        return 0;
    }

}
