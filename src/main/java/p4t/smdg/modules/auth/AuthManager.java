/*
 * Keeps the app's own login state in static fields, backed by a private SharedPreferences file,
 * and passes setup, lifecycle and activity-result calls on to the VK and Facebook managers. Reads
 * go through isAlreadyLoggedIn, which loads the stored values on its first call and then checks
 * only the in-memory copies. Writes go through saveAppAuth, which the provider managers call after
 * their server exchange succeeds. stopAndDestruct wipes the stored file and makes the next
 * isAlreadyLoggedIn read from storage again.
 */
package p4t.smdg.modules.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.widget.LoginButton;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.utils.Strings;

public class AuthManager {
    public static final String PLATFORM_FILE = "platform";

    /**
     * Filled only by checkAuthData or saveAppAuth, and null until one of them runs.
     * stopAndDestruct resets only PLATFORM_PREFIX, so AUTH_KEY, ACCESS_TOKEN and EXPIRES_IN can
     * still hold the previous login's values.
     */
    public static String AUTH_KEY = null;
    public static String ACCESS_TOKEN = null;
    public static String EXPIRES_IN = null;
    /**
     * Name of the preferences file that checkAuthData reads, saveAppAuth writes and
     * stopAndDestruct clears; all three must use the same name.
     */
    public static String SM_APP_AUTH_DATA = "sm_app_auth_data";

    public static String PLATFORM_PREFIX = null;

    /**
     * The first checkAuthData sets this to true whether or not stored data was found. Only
     * stopAndDestruct sets it back to false.
     */
    private static boolean mAlreadyLoaded = false;

    public static class AppAuthData
    {
        public static String USER_ID_FIELD = "user_id";
        public static String PLATFORM_PREFIX_FIELD = "general_info";
        public static String AUTH_KEY_FIELD = "auth_key";
        public static String ACCESS_TOKEN_FIELD = "access_token";
        public static String EXPIRES_IN_FIELD = "expires_in";
    }

    /**
     * EXPIRES_IN is not part of either check, so an empty expiry still counts as logged in.
     * Example: on the first call with a complete stored set, the values are loaded and the result
     * is true; later calls return true from memory without reading storage.
     */
    public static boolean isAlreadyLoggedIn()
    {
        return mAlreadyLoaded ? (
                Strings.notNullOrZeroLen(GeneralInfo.getInstance().getUserID()) &&
                Strings.notNullOrZeroLen(PLATFORM_PREFIX) &&
                Strings.notNullOrZeroLen(AUTH_KEY) &&
                Strings.notNullOrZeroLen(ACCESS_TOKEN)) :
                checkAuthData();
    }

    private static boolean checkAuthData()
    {
        SharedPreferences tmpAuthPrefs =
                GeneralInfo.getInstance().getAppContext().getSharedPreferences(SM_APP_AUTH_DATA, Context.MODE_PRIVATE);

        String tmpUserID = tmpAuthPrefs.getString(AppAuthData.USER_ID_FIELD, "");
        String tmpPlatformPrefix = tmpAuthPrefs.getString(AppAuthData.PLATFORM_PREFIX_FIELD, "");
        String tmpAuthKey = tmpAuthPrefs.getString(AppAuthData.AUTH_KEY_FIELD, "");
        String tmpAccessToken = tmpAuthPrefs.getString(AppAuthData.ACCESS_TOKEN_FIELD, "");
        String tmpExpiresIn = tmpAuthPrefs.getString(AppAuthData.EXPIRES_IN_FIELD, "");

        // This is set before the check, so a missing login also stops further reads. After an
        // empty result, later calls take the in-memory branch, which stays false until saveAppAuth
        // fills the fields.
        mAlreadyLoaded = true;

        if (tmpUserID.length() > 0 &&
            tmpPlatformPrefix.length() > 0 &&
            tmpAuthKey.length() > 0 &&
            tmpAccessToken.length() > 0)
        {
            PLATFORM_PREFIX = tmpPlatformPrefix;
            GeneralInfo.getInstance().setUserID(tmpUserID);
            AUTH_KEY = tmpAuthKey;
            ACCESS_TOKEN = tmpAccessToken;
            EXPIRES_IN = tmpExpiresIn;
            return true;
        }

        return false;
    }

    /**
     * Any exception is caught and passed to Out.err, so callers get no sign that the save failed.
     * apply() writes to disk asynchronously, while the static fields and the user ID change at
     * once.
     */
    public static void saveAppAuth(String pUserId, String pPlatformPrefix, String pAuthKey, String access_token, String expires_in)
    {
        try {
            SharedPreferences tmpMyPrefs =
                    GeneralInfo.getInstance().getAppContext().getSharedPreferences(SM_APP_AUTH_DATA, Context.MODE_PRIVATE);

            SharedPreferences.Editor tmpPrefsEditor = tmpMyPrefs.edit();
            tmpPrefsEditor.putString(AppAuthData.USER_ID_FIELD, pUserId);

            PLATFORM_PREFIX = pPlatformPrefix;
            tmpPrefsEditor.putString(AppAuthData.PLATFORM_PREFIX_FIELD, pPlatformPrefix);

            GeneralInfo.getInstance().setUserID(pUserId);

            AUTH_KEY = pAuthKey;
            tmpPrefsEditor.putString(AppAuthData.AUTH_KEY_FIELD, pAuthKey);

            ACCESS_TOKEN = access_token;
            tmpPrefsEditor.putString(AppAuthData.ACCESS_TOKEN_FIELD, access_token);

            EXPIRES_IN = expires_in;
            tmpPrefsEditor.putString(AppAuthData.EXPIRES_IN_FIELD, expires_in);

            tmpPrefsEditor.apply();
        } catch (Exception e) {
            Out.err(e);
        }
    }

    public static void authVK(final IListener onOk, final IErrorListener onErr)
    {
        VKAuthManager.auth(onOk, onErr);
    }

    public static void initFBLoginButton(final LoginButton pLoginButton, final IListener onOk, final IErrorListener onErr)
    {
        FBAuthManager.initLoginButton(pLoginButton, onOk, onErr);
    }

    public static void init(Bundle savedInstanceState)
    {
        VKAuthManager.init();
        FBAuthManager.init(savedInstanceState);
    }

    public static void onResume() {
        VKAuthManager.onResume();
        FBAuthManager.onResume();
    }

    /**
     * Only the Facebook manager receives a pause call.
     */
    public static void onPause()
    {
        FBAuthManager.onPause();
    }

    /**
     * Codes other than these two reach neither manager.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // request codes used by the VK and Facebook SDK login activities
        if(requestCode == 61992)
            VKAuthManager.onActivityResult(requestCode, resultCode, data);
        else if(requestCode == 64206)
            FBAuthManager.onActivityResult(requestCode, resultCode, data);

    }

    public static void destroyAuthManagers()
    {
        VKAuthManager.onDestroy();
        FBAuthManager.onDestroy();
    }

    /**
     * commit() empties the file before the method returns. Clearing PLATFORM_PREFIX is what ends
     * the login: the next isAlreadyLoggedIn reloads from the empty file, finds nothing and leaves
     * the old AUTH_KEY and ACCESS_TOKEN in place. Later in-memory checks then fail because
     * PLATFORM_PREFIX is null.
     */
    public void stopAndDestruct()
    {
        if(GeneralInfo.getInstance().getAppContext() != null)
            GeneralInfo.getInstance().getAppContext()
                    .getSharedPreferences(SM_APP_AUTH_DATA, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .commit();

        destroyAuthManagers();

        mAlreadyLoaded = false;

        PLATFORM_PREFIX = null;
    }
}
