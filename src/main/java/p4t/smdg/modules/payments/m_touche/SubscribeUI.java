/*
 * Shows the m_touche subscription screen from the m_premium_mtouche_subscribe layout. On
 * ON_VIEW_CREATED it sets the get button's font and loads the current user's medium photo into the
 * avatar, passing an extra true argument to the loader. It also wires the button so that a tap
 * dispatches PURCHASE_CLICK to this fragment's listeners and sends an analytics event. Once
 * stopAndDestruct marks the fragment dead, each callback returns early.
 */
package p4t.smdg.modules.payments.m_touche;

import android.view.View;
import android.widget.ImageView;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.BaseFragment;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.userinfo.UserInfoManager;

public class SubscribeUI extends BaseFragment {

    private ImageView mUserPhoto = null;

    public SubscribeUI() {
        super(R.layout.m_premium_mtouche_subscribe);

        if (mIsDead) return;

        addEvent("ON_VIEW_CREATED", new IEventsListener() {
            @Override
            public void invoke(Object... data) {
                if (mIsDead) return;

                // The first event argument is used as the inflated root view, and the button and
                // avatar are looked up inside it.
                View tmpMainView = (View) data[0];
                SMFonts.setOtradaTo((View) tmpMainView.findViewById(R.id.btnGet));

                mUserPhoto = (ImageView) tmpMainView.findViewById(R.id.ivAvatar);
                // The avatar view may be absent from the layout, and then no photo load is
                // started.
                if (mUserPhoto != null) {
                    UI.loadBitmapToImageView(SubscribeUI.this.hashCode(), mUserPhoto, UserInfoManager.getInstance().getUserInfo().mPhoto_url_medium, true);
                }

                tmpMainView.findViewById(R.id.btnGet).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mIsDead) return;

                        mEventDispatcher.dispatchEvent("PURCHASE_CLICK");
                        AnalyticsModule.sendYMStats("нажатие_на_подписку");
                    }
                });

            }
        });
    }

    @Override
    public void stopAndDestruct() {
        if (mIsDead) return;
        // The flag is set first, so a second call returns at once and the view and click callbacks
        // stop acting during and after teardown.
        mIsDead = true;

        Out._l("sm_pf :: AbstractPremiumFragmentsCreator :: stopAndDestruct ");

        mUserPhoto = null;

        super.stopAndDestruct();
    }

}
