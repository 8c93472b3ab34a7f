/*
 * Builds the three Google Play pages: token, gold and platinum. Each page's bare PURCHASE_CLICK is
 * passed on to the parent screen together with that page's numeric code and product id.
 * BuyPremiumModel forwards these to the purchase helper. It also shows the payment instructions
 * wizard each time it builds the pages.
 */
package p4t.smdg.modules.payments.google_play;

import android.support.v4.app.Fragment;

import java.util.List;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.modules.payments.AbstractPaymentsUICreator;
import p4t.smdg.modules.payments.BuyPremiumUI;
import p4t.smdg.modules.wizard.WizardsManager;

public class GooglePlayUICreator extends AbstractPaymentsUICreator {
	/**
	 * This key is passed to WizardsManager.showWizard to identify the payment instructions wizard.
	 */
	private static final String	PAYMENT_WIZARD	= "PAYMENT_WIZARD";

	@Override
	public List<Fragment> create(final ObjectUI parent) {
		if (!mIsDead) {
			TokenFragmentUI tmpTokenFragmentUI = new TokenFragmentUI();
			// The listeners check this creator's mIsDead, not the page's. After the creator is
			// destroyed, clicks stop reaching the parent.
			tmpTokenFragmentUI.addEvent(BuyPremiumUI.PURCHASE_CLICK, new IEventsListener() {

				@Override
				public void invoke(Object... params) {
					if (!mIsDead && parent != null) {
						parent.dispatchEvent(BuyPremiumUI.PURCHASE_CLICK, 19, "p4t.smdg.token");
					}

				}
			});

			GoldFragmentUI tmpGoldFragmentUI = new GoldFragmentUI();
			tmpGoldFragmentUI.addEvent(BuyPremiumUI.PURCHASE_CLICK, new IEventsListener() {

				@Override
				public void invoke(Object... params) {
					if (!mIsDead && parent != null) {
						parent.dispatchEvent(BuyPremiumUI.PURCHASE_CLICK, 20, "p4t.smdg.gold");
					}

				}
			});

			PlatinumFragmentUI tmpPlatinumFragmentUI = new PlatinumFragmentUI();
			tmpPlatinumFragmentUI.addEvent(BuyPremiumUI.PURCHASE_CLICK, new IEventsListener() {

				@Override
				public void invoke(Object... params) {
					if (!mIsDead && parent != null) {
						parent.dispatchEvent(BuyPremiumUI.PURCHASE_CLICK, 21, "p4t.smdg.platinum");
					}

				}
			});

			// This add order fixes the pager indexes: token is 0, gold is 1 and platinum is 2.
			mFragments.add(tmpTokenFragmentUI);
			mFragments.add(tmpGoldFragmentUI);
			mFragments.add(tmpPlatinumFragmentUI);

			WizardsManager.showWizard(PAYMENT_WIZARD, UI.getLangString(R.string.attention),
					UI.getUIContext().getString(R.string.pay_wizard_text), R.drawable.instructions_white);

			return mFragments;
		}
		
		// A destroyed creator yields null, which BuyPremiumUI reports as a warning.
		return null;
	}

	@Override
	public int getStartItemIndex() {
		// Index 1 is the gold page, by the add order in create().
		return 1;
	}

}
