/*
 * Screen that hosts the purchase pager. It waits until it is on stage, then sends an analytics
 * event tagged with the install referral. It then asks PaymentsUIFactory for a creator, builds the
 * pages into a ViewPager and opens the creator's start page. Pages report clicks through this
 * object's PURCHASE_CLICK event. stopAndDestruct() destroys the creator, and with it every page.
 */
package p4t.smdg.modules.payments;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

import java.util.List;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.stats.AppInstallReceiver;
import p4t.smdg.core.framework.utils.Strings;

public class BuyPremiumUI extends ObjectUI {
	public static final String				PURCHASE_CLICK		= "PURCHASE_CLICK";
	public static final String				NEED_SHOW_WIZARD	= "NEED_SHOW_WIZARD";

	private ViewPager						mViewPager;
	private AbstractPaymentsUICreator			mFragmentsCreator	= null;

	public BuyPremiumUI() {
		super(R.layout.m_payments);

		// Setup waits for ON_ADDED_TO_STAGE, because init() needs mMainView, mFragment and
		// mContext from the base class.
		addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {

			@Override
			public void invoke(Object... params) {
				if (!mIsDead) {
					onAddedToStage();
				}
			}
		});

	}

	private void onAddedToStage() {
		if (!mIsDead) {
			String tmpReferralValue = AppInstallReceiver.get();
			// A null or empty referral gives "_", whose length is 1, so no suffix is added. A
			// referral of "abc" gives "_abc", which is appended to the event name.
			tmpReferralValue = "_" + (Strings.notNullOrZeroLen(tmpReferralValue) ? tmpReferralValue : "");
			AnalyticsModule.sendYMStats("открытие_окна_покупки" + (tmpReferralValue.length() > 1 ? tmpReferralValue : ""));

			init();

		}
	}

	private void init() {
		if (!mIsDead) {
			mViewPager = (ViewPager) mMainView.findViewById(R.id.pager);
			// Any earlier adapter is detached before a new set of pages is built.
			mViewPager.setAdapter(null);

			// The partner code must be 0, 1 or 2. Otherwise the factory returns null and create()
			// is called on null.
			mFragmentsCreator = PaymentsUIFactory.getUIs();
			List<Fragment> tmpFragments = mFragmentsCreator.create(this);
			// A null list only raises a warning. The adapter is still built with it.
			if (tmpFragments == null) {
				GeneralInfo.getInstance().sendWarning(new Exception("mFragments == null ?!"), true);
			}

			AppSectionsPagerAdapter tmpAppSectionsPagerAdapter = new AppSectionsPagerAdapter(mFragment.getChildFragmentManager(), tmpFragments);

			// 30 dp in pixels. At a density of 2.0 that is 60 px, and the negative margin makes
			// neighbouring pages overlap by that much.
			int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, mContext.getResources().getDisplayMetrics());
			mViewPager.setAdapter(tmpAppSectionsPagerAdapter);
			mViewPager.setPadding(0, 0, 0, 0);
			mViewPager.setPageMargin(-pageMarginPx);
			mViewPager.setCurrentItem(mFragmentsCreator.getStartItemIndex());

			tmpAppSectionsPagerAdapter.notifyDataSetChanged();

			SMFonts.setOtradaTo((android.view.View) mMainView.findViewById(R.id.txtPremiumAccount));
		}
	}

	@Override
	public void stopAndDestruct() {
		if (!mIsDead) {
			mIsDead = true;

			// The progress dialog is keyed by this class, so any dialog opened for this screen is
			// closed here.
			UI.stopProgressDialog(BuyPremiumUI.class);

			if (mFragmentsCreator != null) {
				mFragmentsCreator.stopAndDestruct();
				mFragmentsCreator = null;
			}

			mViewPager = null;

			super.stopAndDestruct();
		}
	}
}
