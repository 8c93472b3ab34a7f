/*
 * Connects the purchase pager UI to a purchase helper. It builds a BuyPremiumUI and listens for
 * its PURCHASE_CLICK event. On each click it checks the network, replaces any earlier helper with
 * one from PurchaseHelpersFactory, and passes the event's parameters to startPurchase. mClickLock
 * and mIsDead are shared by the click path and stopAndDestruct() to block duplicate or late
 * purchases.
 */
package p4t.smdg.modules.payments;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.money.purchases.AbstractPurchaseHelper;
import p4t.smdg.core.framework.money.purchases.ISingleton;
import p4t.smdg.core.framework.money.purchases.PurchaseHelpersFactory;
import p4t.smdg.modules.wizard.WizardsManager;

public class BuyPremiumModel implements
	ICanBeDisplayed {
	private BuyPremiumUI			mBuyPremiumUI		= null;
	private AbstractPurchaseHelper	mPurchaseHelper		= null;
	/**
	 * Set when a purchase starts and cleared only by the helper's error callback or by
	 * stopAndDestruct(). After a purchase that does not report an error, further clicks are
	 * ignored until the model is rebuilt.
	 */
	private boolean					mClickLock			= false;
	/**
	 * purchase_params are whatever the PURCHASE_CLICK dispatcher added. From GooglePlayUICreator,
	 * for example, the gold page sends (20, "p4t.smdg.gold"), and these reach startPurchase
	 * unchanged.
	 */
	private IEventsListener			mOnBuyClick			= new IEventsListener() {
																@Override
																public void invoke(Object... purchase_params) {
																	if(!mIsDead){
                                                                        NetworkManager.getInstance().checkConnection(new IListener() {
                                                                            @Override
                                                                            public void onCall(Object... params) {
                                                                                // Checked again inside the connection callback,
                                                                                // because the callback may run after the model was
                                                                                // destroyed or after another click took the lock.
                                                                                if(!mIsDead && !mClickLock) {
                                                                                    mClickLock = true;
                                                                                    Out._l("sm_money :: BuyPremiumModel :: mOnBuyClick");
                                                                                    // Only one helper is kept. A previous one is
                                                                                    // destroyed before the factory supplies the next.
                                                                                    if (mPurchaseHelper != null) {
                                                                                        mPurchaseHelper.stopAndDestruct();
                                                                                        mPurchaseHelper = null;
                                                                                    }

                                                                                    mPurchaseHelper = PurchaseHelpersFactory.getHelper();
                                                                                    mPurchaseHelper.setErrorListener(new IErrorListener() {

                                                                                        @Override
                                                                                        public void onError(Object... params) {
                                                                                            // An error unlocks the button so the user can try
                                                                                            // again.
                                                                                            mClickLock = false;
                                                                                        }
                                                                                    });

                                                                                    mPurchaseHelper.startPurchase(purchase_params);
                                                                                }
                                                                            }
                                                                        });
																	}
																}
															};
	private boolean					mIsDead				= false;

	/**
	 * The UI and its click subscription are created at once, so getUI() is non-null until
	 * stopAndDestruct().
	 */
	public BuyPremiumModel() {
		initPaymentsUI();
	}

	public void initPaymentsUI() {
		if (!mIsDead) {
			mBuyPremiumUI = new BuyPremiumUI();

			addEvents();
		}
	}

	@Override
	public ObjectUI getUI() {
		return mBuyPremiumUI;
	}

	private void addEvents() {
		mBuyPremiumUI.addEvent(BuyPremiumUI.PURCHASE_CLICK, mOnBuyClick);
	}

	/**
	 * Runs once. The wizard is closed only when a UI existed. Helpers that implement ISingleton
	 * are neither destroyed nor cleared from the field here.
	 */
	public void stopAndDestruct() {
		if (!mIsDead) {
			mIsDead = true;
			mClickLock = false;
			if (mBuyPremiumUI != null) {
				mBuyPremiumUI.stopAndDestruct();
				mBuyPremiumUI = null;
				WizardsManager.stopAndDestruct();

			}

			if (mPurchaseHelper != null && !(mPurchaseHelper instanceof ISingleton)) {
				mPurchaseHelper.stopAndDestruct();
				mPurchaseHelper = null;
			}
		}
	}
}
