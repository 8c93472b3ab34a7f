/*
 * Token page in the Google Play purchase pager. It has no avatar, so it only sets fonts and sends
 * a bare PURCHASE_CLICK from the get button once its view exists. GooglePlayUICreator adds (19,
 * "p4t.smdg.token") when passing it to the parent.
 */
package p4t.smdg.modules.payments.google_play;

import android.view.View;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.BaseFragment;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.modules.payments.BuyPremiumUI;

public class TokenFragmentUI extends BaseFragment {

	public TokenFragmentUI() {
		super(R.layout.m_premium_store_token);

		if (!mIsDead) {
			// Setup runs on ON_VIEW_CREATED, with params[0] taken as the root view. The page holds
			// no view fields, so the base stopAndDestruct() is enough.
			addEvent("ON_VIEW_CREATED", new IEventsListener() {

				@Override
				public void invoke(Object... params) {
					if (!mIsDead) {
						View tmpMainView = (View) params[0];
						SMFonts.setOtradaTo((View) tmpMainView.findViewById(R.id.txtPremium3DaysYouGet), tmpMainView
								.findViewById(R.id.txtPremiumDayPrice), tmpMainView
								.findViewById(R.id.txtPremiumDiscount), tmpMainView.findViewById(R.id.btnGet));

						tmpMainView.findViewById(R.id.btnGet).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (!mIsDead) {
									mEventDispatcher.dispatchEvent(BuyPremiumUI.PURCHASE_CLICK);
								}
							}
						});
					}
				}
			});
		}
	}
}
