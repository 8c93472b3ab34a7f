/*
 * Hosts the app's single activity; everything else is shown as fragments inside it. Creation sets
 * the main layout, brings up UI, network, crash reporting, a main-thread handler and restart
 * handling, then either starts a GeneralManager or, if the device check fails, reports that and
 * shows an alert that closes the activity. Pause and resume are forwarded to AppStateManager,
 * Yandex metrics outside test builds, and AuthManager. Touch-up events, results for one request
 * code and back presses are handed to the global event dispatcher or the back stack. onDestroy
 * unregisters global events, broadcasts ON_APP_DESTROY and tears the managers down.
 */
package p4t.smdg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.android.debug.hv.ViewServer;
import com.bugsense.trace.BugSenseHandler;
import com.bugsense.trace.ExceptionCallback;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.droid.utils.RestartHandler;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.money.purchases.indosat.IndosatPurchaseHelper;
import p4t.smdg.core.framework.money.purchases.m_touche.MTouchePurchaseHelper;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.stats.AppInstallReceiver;
import p4t.smdg.core.framework.stats.StatsHelper;
import p4t.smdg.core.framework.utils.ComparabilityChecker;
import p4t.smdg.core.framework.utils.TranslitUtils;
import p4t.smdg.core.framework.utils.lang.LocaleHelper;
import p4t.smdg.modules.auth.AuthManager;

/*
 * Основная Activity. Всё. Остальное - фрагменты.
 * */
public class SMActivity extends FragmentActivity implements  ExceptionCallback
{
/*##########################################################################################################################################*/
    public static final String ON_SM_ACTIVITY_RESULT = "ON_SM_ACTIVITY_RESULT";
/*##########################################################################################################################################*/
    private boolean mPaused = true; //При каждом создании единственной activity в активити манагер лезет на паузу, а при восстановлении достаёт
    //GeneralManager
    private GeneralManager mGeneralManager = null;
/*##########################################################################################################################################*/

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString("some", "data");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // init runs first; AuthManager then receives the saved state, which is null on a fresh
        // launch and the restored bundle after the activity is recreated.
        init();
        AuthManager.init(savedInstanceState);
    }

    private void init()
    {
        // UI must be initialized before the unsupported-device branch below, which shows an alert
        // through it.
        UI.init(this);
        // The returned instance is discarded; the call is kept only for what obtaining the
        // singleton sets up.
        NetworkManager.getInstance();
        //Запускаем ViewServer для точки входа Activity
        //Для Hierarchy View
        if (StartupVars.TEST_BUILD) ViewServer.get(this).addWindow(this);
        // Registers this activity so that BugSense calls lastBreath with the crashing exception.
        BugSenseHandler.setExceptionCallback(this);
        // The Handler is created on the thread running onCreate, the main thread, so it posts to
        // the main looper.
        GeneralInfo.getInstance().setMainHandler(new Handler());
        RestartHandler.init();
        if (ComparabilityChecker.isDeviceSupported())
        {
            // mGeneralManager stays null on unsupported devices, which is why onDestroy checks it
            // before stopping it.
            mGeneralManager = new GeneralManager();
            mGeneralManager.startApp();
        }
        else
        {
            AnalyticsModule.sendYMStats("not_supported_device");
            // The alert's listener finishes this activity, so an unsupported device never reaches
            // the app itself.
            UI.showSystemAlert(getString(R.string.comparability_text), new IListener()
            {
                @Override public void onCall(Object... args)
                {
                    SMActivity.this.finish();
                }
            });
        }
        // Runs in both branches, whether or not the device is supported.
        AppInstallReceiver.init();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (StartupVars.TEST_BUILD) ViewServer.get(this).removeWindow(this);
        NetworkManager.getInstance().removeEvent("NO_CONNECTION");
        GlobalEventDispatcher.getInstance().removeEvent("ALERT_NO_CLICKED");
        GlobalEventDispatcher.getInstance().removeEvent("ALERT_YES_CLICKED");
        GlobalEventDispatcher.getInstance().removeEvent("IMS_CONNECTED");
        // Broadcast after the three removals above and before the managers below are stopped, so
        // listeners can still reach them.
        GlobalEventDispatcher.getInstance().dispatchEvent("ON_APP_DESTROY");
        mPaused = true;
        UI.stopProgressDialog(SMActivity.class);
        SMFonts.clearCache();
        TranslitUtils.clear();
        System.gc();
        // Null when the device check failed in init.
        if (mGeneralManager != null)
        {
            mGeneralManager.stopAndDestruct();
            mGeneralManager = null;
        }
        AuthManager.destroyAuthManagers();
        MTouchePurchaseHelper.getInstance().stopAndDestruct();
        IndosatPurchaseHelper.getInstance().stopAndDestruct();
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) //для диспатчинга жеста
    {
        // The superclass dispatches first so views handle the touch; its result is returned
        // unchanged.
        boolean tmpReturn = super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            View tmpView = getCurrentFocus();
            // Payload is the currently focused view, which is null when nothing has focus,
            // followed by the raw event.
            GlobalEventDispatcher.getInstance().dispatchEvent("ON_TOUCH_UP", tmpView, event);
        }
        return tmpReturn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for this request code bypass the superclass and AuthManager and are only
        // broadcast as ON_SM_ACTIVITY_RESULT with code, result and data.
        if (requestCode == 17671)
        {
            GlobalEventDispatcher.getInstance().dispatchEvent(ON_SM_ACTIVITY_RESULT, requestCode, resultCode, data);
        }
        else
        {
            // All other codes go to the superclass first, so fragments get them, and then to
            // AuthManager.
            super.onActivityResult(requestCode, resultCode, data);
            AuthManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The default back handling is never invoked; BackStackManager alone decides what back
        // does.
        BackStackManager.doBackAction();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one instead of the
        // launching one.
        setIntent(intent);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // mPaused starts true, so the first resume also reports; afterwards AppStateManager is
        // told only once per pause and resume pair.
        if (mPaused)
        {
            AppStateManager.setAppIsPaused(false);
            mPaused = false;
        }
        if (!StartupVars.TEST_BUILD)
        {
            // A failure in metrics is logged through Out.err and does not stop
            // AuthManager.onResume from running.
            try
            {
                YandexMetrica.onResumeActivity(this);
                StatsHelper.call("YANDEX_METRIKA");
            }
            catch (Exception e)
            {
                Out.err(e);
            }
        }
        AuthManager.onResume();
        if (LocaleHelper.ONE_LOCALE)
        {
            // The fixed locale is reapplied on every resume, as the application also does at
            // startup.
            LocaleHelper.setNewLocale("in");
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Set before AppStateManager is notified, so the next onPostResume reports the resume.
        mPaused = true;
        AppStateManager.setAppIsPaused(true);
        if (!StartupVars.TEST_BUILD)
        {
            try
            {
                YandexMetrica.onPauseActivity(this);
            }
            catch (Exception e)
            {
                Out.err(e);
            }
        }
        AuthManager.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void lastBreath(Exception e)
    {
        HashMap<String, String> tmpPsInfo = new HashMap<String, String>();
        // The userid key is added only when a user id is known; otherwise an empty map goes with
        // the exception.
        if (GeneralInfo.getInstance().getUserID() != null) tmpPsInfo.put("userid", GeneralInfo.getInstance().getUserID());
        BugSenseHandler.sendExceptionMap(tmpPsInfo, e);
    }
}
