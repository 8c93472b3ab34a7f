/*
 * Builds the login screen from its layout and, the first time the screen reaches the stage, sends
 * two analytics events, sets up the sign-in buttons and then dispatches UI_ADDED. The VK button is
 * hidden when SubscriptorHelper.isAsia() is true; otherwise a click runs a connection check
 * through NetworkManager and then dispatches SHOW_VK_AUTH. The Facebook LoginButton is not wired
 * here but handed to whoever listens for INIT_FB_AUTH_BTN. The inherited mIsDead flag guards every
 * entry point and callback, and stopAndDestruct sets it once and detaches the listeners.
 */
package p4t.smdg.modules.login;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.widget.LoginButton;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.money.purchases.SubscriptorHelper;
import p4t.smdg.core.framework.stats.AnalyticsModule;

public class LoginUI extends ObjectUI implements ICanBeDisplayed
{
    public static final String INIT_FB_AUTH_BTN = "INIT_FB_AUTH_BTN";
    public static final String SHOW_VK_AUTH = "SHOW_VK_AUTH";
    public static final String UI_ADDED = "UI_ADDED";

    private LoginButton mBtnFB = null;
    private Button mBtnVK = null;

    public LoginUI()
    {
        super(R.layout.m_login);
        if(!mIsDead)
        {
            // The listener removes itself on its first call, so onAddedToStage and init run at
            // most once per instance even if the stage event fires again.
            this.addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {

                @Override
                public void invoke(Object... obj)
                {
                    if(!mIsDead)
                    {
                        LoginUI.this.removeEvent(ObjectUI.ON_ADDED_TO_STAGE, this);
                        onAddedToStage();
                    }
                }
            });
        }
    }

    @Override
    public ObjectUI getUI()
    {
        return this;
    }

    private void onAddedToStage()
    {
        if(!mIsDead)
        {
            AnalyticsModule.sendYMStats("окно_Логин");
            AnalyticsModule.sendYMStats("unique4_Открыто_окно_логина");
            // init runs before UI_ADDED is dispatched, so listeners of UI_ADDED see buttons that
            // are already looked up and wired.
            init();
            dispatchEvent(UI_ADDED);
        }
    }

    private void init()
    {
        if(!mIsDead)
        {
            mBtnVK = (Button) mMainView.findViewById(R.id.btnVkontakte);
            // In the Asia case the VK button is GONE and gets no click listener, so SHOW_VK_AUTH
            // can never be dispatched from it.
            if(SubscriptorHelper.isAsia())
            {
                mBtnVK.setVisibility(View.GONE);
            }
            else
            {
                mBtnVK.setOnClickListener(mBtnVKontakteListener);
            }

            mBtnFB = (LoginButton) mMainView.findViewById(R.id.btnFacebook);
            // The button is passed as the event argument so a listener can configure Facebook auth
            // on it; this class attaches no handler of its own.
            dispatchEvent(INIT_FB_AUTH_BTN, mBtnFB);

            TextView tmpTxtSignIn = (TextView) mMainView.findViewById(R.id.txtSignIn);

            // Applies the shared font to both buttons and the sign-in caption together.
            SMFonts.setOtradaTo(mBtnVK, mBtnFB, tmpTxtSignIn);
        }
    }

    private View.OnClickListener mBtnVKontakteListener =  new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(!mIsDead)
            {
                NetworkManager.getInstance().checkConnection(new IListener()
                {
                    @Override
                    public void onCall(Object... obj)
                    {
                        // The callback can arrive after teardown, so mIsDead is checked again
                        // before dispatching.
                        if(!mIsDead)
                        {
                            dispatchEvent(SHOW_VK_AUTH);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void stopAndDestruct()
    {
        if(!mIsDead)
        {
            // The flag is set first so any pending connection callback or stage event bails out,
            // and a second call does nothing.
            mIsDead = true;
            BackStackManager.clearBackAction(LoginUI.class);

            mBtnVKontakteListener = null;

            if(mBtnFB != null)
            {
                mBtnFB.setOnClickListener(null);
                mBtnFB = null;
            }

            if(mBtnVK != null)
            {
                mBtnVK.setOnClickListener(null);
                mBtnVK = null;
            }

            super.stopAndDestruct();
        }
    }
}
