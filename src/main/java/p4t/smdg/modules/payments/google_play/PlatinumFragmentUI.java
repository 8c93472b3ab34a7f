/*
 * Platinum tier page in the Google Play purchase pager. Once its view is created, it sets the font
 * on its texts, loads the user's avatar keyed by its own hashCode and sends a bare PURCHASE_CLICK
 * from the get button. GooglePlayUICreator turns that into (21, "p4t.smdg.platinum") on the
 * parent.
 */
package p4t.smdg.modules.payments.google_play;

import android.view.View;
import android.widget.ImageView;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.BaseFragment;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.payments.BuyPremiumUI;

public class PlatinumFragmentUI extends BaseFragment {
	ImageView	mUserPhoto	= null;

	public PlatinumFragmentUI() {
		super(R.layout.m_premium_store_platinum);

		if (!mIsDead) {
			// params[0] is taken to be the root view. All setup waits for this event, because no
			// views exist at construction.
			addEvent("ON_VIEW_CREATED", new IEventsListener() {

				@Override
				public void invoke(Object... params) {
					if (!mIsDead) {
						View tmpMainView = (View) params[0];
						SMFonts.setOtradaTo((View) tmpMainView.findViewById(R.id.txtPremiumPlatinumDaysYouGet), tmpMainView
								.findViewById(R.id.txtPremiumDayPrice), tmpMainView
								.findViewById(R.id.txtPremiumDiscount), tmpMainView.findViewById(R.id.btnGet));

						mUserPhoto = (ImageView) tmpMainView.findViewById(R.id.ivAvatar);
						if (mUserPhoto != null) {
							UI.loadBitmapToImageView(PlatinumFragmentUI.this.hashCode(), mUserPhoto, UserInfoManager.getInstance()
									.getUserInfo().mPhoto_url_medium, true);
						}

						tmpMainView.findViewById(R.id.btnGet).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (!mIsDead) {
									// Nothing is sent after the page is destroyed, even if the
									// button is still on screen.
									mEventDispatcher.dispatchEvent(BuyPremiumUI.PURCHASE_CLICK);
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void stopAndDestruct() {
		// Runs once. The avatar reference is cleared before the base class finishes its teardown.
		if (!mIsDead) {
			mIsDead = true;

			mUserPhoto = null;

			super.stopAndDestruct();
		}
	}
}
