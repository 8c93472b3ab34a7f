/*
 * Shows a screen with two gender buttons and a welcome text, records the chosen gender and
 * announces the choice with the GENDER_CHOSEN event. Setup waits for ON_ADDED_TO_STAGE, which
 * sends an analytics event and then wires the views. A button click first stores a new UserInfo in
 * UserInfoManager and in a local file, then dispatches the event. Tapping the welcome text
 * repeatedly turns on logging and test flags and saves them in the sm_debug_mode preferences. Each
 * step checks mIsDead, so nothing runs after stopAndDestruct.
 */
package p4t.smdg.modules.gender;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.scheduler.OnBootReceiver;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.droid.utils.SerializeHelper;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.LocalDataManager;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;

public class GenderUI extends ObjectUI implements ICanBeDisplayed
{
    /**
     * Event name dispatched after either button's choice has been saved. Listeners subscribe to it
     * with addEvent.
     */
    public static final String GENDER_CHOSEN = "GENDER_CHOSEN";
    private Button mBtnMale = null;
    private Button mBtnFeMale = null;
    /**
     * Counts taps on the welcome text for the life of this screen. It is never reset, so each
     * debug threshold fires only once.
     */
    private int mDebugTapCounter = 0;

    public GenderUI()
    {
        super(R.layout.m_gender);
        // Setup is deferred to the ON_ADDED_TO_STAGE listener rather than done here. The guard
        // skips registration if the object is already dead.
        if(!mIsDead)
            addEvent(ON_ADDED_TO_STAGE, new IEventsListener()
            {
                @Override public void invoke(Object... obj) { if(!mIsDead)onAddedToStage(); }
            });
    }

    @Override
    public ObjectUI getUI() { return this; }

    private void onAddedToStage()
    {
        if(!mIsDead)
        {
            //Analytics
            AnalyticsModule.sendYMStats("окно_Пол");

            //continue init
            init();
        }
    }

    private void init()
    {
        if(!mIsDead)
        {
            mBtnMale = (Button)mMainView.findViewById(R.id.btnMale);
            mBtnFeMale = (Button)mMainView.findViewById(R.id.btnFemale);

            SMFonts.setOtradaTo(mBtnMale, mBtnFeMale, mMainView.findViewById(R.id.txtWelcome));

            mBtnMale.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!mIsDead)
                    {
                        // The male button stores 2 and the female button 1. Saving happens before
                        // the event, so listeners already find the new UserInfo in
                        // UserInfoManager.
                        saveData(2);
                        onGenderChosen();
                    }
                }
            });
            mBtnFeMale.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!mIsDead)
                    {
                        saveData(1);
                        onGenderChosen();
                    }
                }
            });

            //debug mode
            final SharedPreferences tmpDebugModeInfo = GeneralInfo.getInstance().getAppContext().getSharedPreferences("sm_debug_mode", 0);
            // Hidden debug switch. The 12th tap enables logging and sets OnBootReceiver.PERIOD to
            // 15000, and the 18th tap sets the test-build flag. Taps 13 to 17 and any after 18 do
            // nothing. Both flags are also written to preferences so they persist.
            mMainView.findViewById(R.id.txtWelcome).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mDebugTapCounter++;
                    if(mDebugTapCounter == 12)
                    {
                        StartupVars.WRITE_LOG = true;
                        OnBootReceiver.PERIOD = 15000;
                        UI.showPopup("Log mode on.");
                        //save debug info
                        SharedPreferences.Editor tmpEditor = tmpDebugModeInfo.edit();
                        tmpEditor.putBoolean("log_mode", true);
                        // apply writes asynchronously, but the in-memory flags above take effect
                        // at once either way.
                        tmpEditor.apply();
                    }
                    if(mDebugTapCounter == 18)
                    {
                        StartupVars.TEST_BUILD = true;
                        UI.showPopup("Debug mode on.");
                        //save debug info
                        SharedPreferences.Editor tmpEditor = tmpDebugModeInfo.edit();
                        tmpEditor.putBoolean("debug_mode", true);
                        tmpEditor.apply();
                    }
                }
            });
        }
    }

    /**
     * Replaces the current user info with a new UserInfo that holds only the gender, then
     * serializes that same object into the userData entry of sm_profile_data. If writing throws
     * IOException, the failure is only logged and the in-memory user info stays set.
     */
    private void saveData(int pGenderConstant)
    {
        if(!mIsDead)
        {
            //save in manager
            UserInfo tmpUserInfo = new UserInfo();
            tmpUserInfo.mGender = pGenderConstant;
            UserInfoManager.getInstance().setUserInfo(tmpUserInfo);
            //save in file
            try
            {
                LocalDataManager.writeString("userData", SerializeHelper.toString(tmpUserInfo), "sm_profile_data");
            }
            catch(IOException e)
            {
                Out._l("sm_ie :: AppInfoLoader :: onCall HERE ERROR!!!!");
                e.printStackTrace();
            }
        }
    }

    private void onGenderChosen() { if(!mIsDead)dispatchEvent(GENDER_CHOSEN); }

    @Override
    public void stopAndDestruct()
    {
        // The guard makes repeated calls harmless. mIsDead is set first, so a click that arrives
        // during teardown is ignored by the listeners' own checks.
        if(!mIsDead)
        {
            mIsDead = true;
            BackStackManager.clearBackAction(GenderUI.class);
            if(mBtnMale != null)
            {
                mBtnMale.setOnClickListener(null);
                mBtnMale = null;
            }
            if(mBtnFeMale != null)
            {
                mBtnFeMale.setOnClickListener(null);
                mBtnFeMale = null;
            }
            super.stopAndDestruct();
        }
    }
}
