package p4t.smdg.core.framework;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.util.Locale;

import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.modules.auth.AuthManager;

/**
 * Общие данные приложения: контекст, главный Handler, пользователь, локаль, экран и VIP-время.
 */
public class GeneralInfo {

    public static final String VIP_EVENT = "VIP_EVENT";

    private Context mAppContext = null;
    private Handler mMainHandler = null;
    private String mUserID = null;

    // VIP seconds as the server gave them, and when (elapsed real time), so they count down.
    private long mVIPseconds = 0;
    private long mVIPsetAt = 0;

    //singltone
    ///////////////////////////////////////////////////////////////////////////////////////////
    private static GeneralInfo mInstance = null;

    public static GeneralInfo getInstance() {
        if (mInstance == null) {
            mInstance = new GeneralInfo();
        }
        return mInstance;
    }

    protected GeneralInfo() {
    }
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void setAppContext(Context pContext) {
        mAppContext = pContext;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public void setMainHandler(Handler pHandler) {
        mMainHandler = pHandler;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    public void setUserID(String pUserID) {
        mUserID = pUserID;
    }

    public String getUserID() {
        return mUserID;
    }

    /**
     * The user id without the platform prefix of AuthManager.PLATFORM_PREFIX.
     */
    public String getPlatformUserID() {
        String tmpPrefix = AuthManager.PLATFORM_PREFIX;
        if (mUserID != null && tmpPrefix != null && mUserID.startsWith(tmpPrefix)) {
            return mUserID.substring(tmpPrefix.length());
        }
        return mUserID;
    }

    /**
     * Locale as "ll_CC", e.g. "ru_RU".
     */
    public String getLocale() {
        Locale tmpLocale = Locale.getDefault();
        return tmpLocale.getLanguage() + "_" + tmpLocale.getCountry();
    }

    public String getProtocol() {
        return "http:";
    }

    public Rect getDisplaySize() {
        DisplayMetrics tmpMetrics = mAppContext.getResources().getDisplayMetrics();
        return new Rect(0, 0, tmpMetrics.widthPixels, tmpMetrics.heightPixels);
    }

    public int calculatePixels(int pDp) {
        return Math.round(pDp * mAppContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Seconds of VIP left, counting down in real time from the value the server gave.
     */
    public long getVIPseconds() {
        long tmpLeft = mVIPseconds - (SystemClock.elapsedRealtime() - mVIPsetAt) / 1000;
        return tmpLeft > 0 ? tmpLeft : 0;
    }

    public void setVIPseconds(long pSeconds, boolean pNotify) {
        boolean tmpChanged = (getVIPseconds() > 0) != (pSeconds > 0);
        mVIPseconds = pSeconds;
        mVIPsetAt = SystemClock.elapsedRealtime();
        if (tmpChanged || pNotify) GlobalEventDispatcher.getInstance().dispatchEvent(VIP_EVENT);
    }

    /**
     * Whether this is one of the team's own test runs.
     */
    public boolean checkOurs() {
        return StartupVars.TEST_BUILD;
    }

    /**
     * A non-fatal report, through the app's own log.
     */
    public void sendWarning(Exception pException, boolean pIsLogicWarning) {
        Out.err(pException);
    }
}
