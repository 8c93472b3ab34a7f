/*
 * Runs the Facebook login flow. It keeps one active SDK session and installs a status callback on
 * a LoginButton. When the session opens, it sends the Facebook access token to the server at
 * FBAuth.getUrl(), whose redirect Location carries the app's own credentials. Those are parsed
 * with FBAuth.parseAppAuthUrl and stored through AuthManager.saveAppAuth with a fixed platform
 * prefix. initSession runs at start, after a successful exchange and on every failure, so each
 * attempt begins from a newly built, unopened session with its token cache cleared.
 */
package p4t.smdg.modules.auth;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.auth.fb.FBAuth;
import p4t.smdg.modules.preintro.LoadingManager;

public class FBAuthManager {
    /**
     * Null until init runs. Every lifecycle method checks for null, so calls made before init do
     * nothing.
     */
    protected static UiLifecycleHelper mUiHelper;

    protected static void init(Bundle savedInstanceState) {
        initSession();
        mUiHelper = new UiLifecycleHelper(UI.getUIContext(), null);
        mUiHelper.onCreate(savedInstanceState);
    }

    /**
     * closeAndClearTokenInformation also clears the cached token, so an earlier Facebook token is
     * not reused. The test flag picks which app ID string resource is used.
     */
    private static void initSession() {
        Session tmpSession = Session.getActiveSession();

        if (tmpSession != null)
            tmpSession.closeAndClearTokenInformation();

        String tmpAppId;
        if (StartupVars.TEST_BUILD)
            tmpAppId = UI.getLangString(R.string.fb_test_app_id);
        else
            tmpAppId = UI.getLangString(R.string.fb_app_id);


        Session.Builder tmpBuilder = new Session.Builder(UI.getUIContext());
        tmpBuilder.setApplicationId(tmpAppId);
        tmpBuilder.setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(UI.getUIContext()));

        tmpSession = tmpBuilder.build();

        Out._l("sm_FB :: FBAuthManager :: initSession tmpAppId = " + tmpAppId);
        Session.setActiveSession(tmpSession);
    }


    /**
     * The callback is installed only when the button has none, so a second call keeps the first
     * onOk and onErr. It runs on each session state change but acts only once the session is
     * opened. An opened session with an empty token goes straight to the error path.
     */
    protected static void initLoginButton(final LoginButton pLoginButton, final IListener onOk, final IErrorListener onErr) {
        if (pLoginButton.getSessionStatusCallback() == null) {
            final Session.StatusCallback tmpCallback =
                    new Session.StatusCallback() {
                        @Override
                        public void call(Session session,
                                         SessionState state,
                                         Exception exception) {
                            final String tmpToken = session.getAccessToken() ;
                            // Every failure path goes through this wrapper. It rebuilds the
                            // session before calling onErr, so the button can start a new login.
                            final IErrorListener tmpOnErr = new IErrorListener() {
                                @Override
                                public void onError(Object... args) {
                                    initSession();

                                    if (onErr != null)
                                        onErr.onError();
                                }
                            };

                            if (session.getState().isOpened()) {
                                if (Strings.notNullOrZeroLen(tmpToken)) {
                                    LoadingManager.show();
                                    getKeyFromOurServer(tmpToken,
                                            new ITypedListener<String>() {
                                                @Override
                                                public void onCall(String data) {
                                                    try {
                                                        // The server reply arrives URL-encoded, so it is
                                                        // decoded before parsing. A parse or save exception
                                                        // sends control to the error wrapper.
                                                        JSONObject tmpJsonObject = FBAuth.parseAppAuthUrl(URLDecoder.decode(data));
                                                        AuthManager.saveAppAuth(SMJsonObject.optSafeString(tmpJsonObject, "user_id"),
                                                                "0xE00000000000000L",
                                                                SMJsonObject.optSafeString(tmpJsonObject, "auth_key"),
                                                                SMJsonObject.optSafeString(tmpJsonObject, "access_token"),
                                                                SMJsonObject.optSafeString(tmpJsonObject, "expires_in"));

                                                        if (onOk != null)
                                                            onOk.onCall();

                                                        // onOk runs before the session is rebuilt, and the
                                                        // Facebook session is dropped once the app
                                                        // credentials are stored.
                                                        initSession();
                                                    } catch (Exception e) {
                                                        Out.err(e);
                                                        tmpOnErr.onError();
                                                    }
                                                }
                                            }, new IErrorListener() {
                                                @Override
                                                public void onError(Object... args) {
                                                    tmpOnErr.onError();
                                                }
                                            });
                                } else
                                    tmpOnErr.onError();
                            }
                        }
                    };

            pLoginButton.setSessionStatusCallback(tmpCallback);
        }
    }

    //если прошла авторизация
    private static void getKeyFromOurServer(final String pToken, final ITypedListener<String> onOk, final IErrorListener onErr) {
        // The token is appended to FBAuth.getUrl() as it is, without encoding.
        // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of waiting
        // behind them.
        AsyncTask<String, Void, String> tmpGetData = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String pArgs[]) {
                String tmpUrl = FBAuth.getUrl() + pArgs[0];
                HttpURLConnection conn = null;

                try {
                    conn = (HttpURLConnection) new URL(tmpUrl).openConnection();
                    // Redirects are not followed, so the Location header of the first response can
                    // be read. The read timeout is 30 seconds and the connect timeout is 60
                    // seconds.
                    conn.setInstanceFollowRedirects(false);
                    conn.setReadTimeout(30000);
                    conn.setConnectTimeout(60000);
                    conn.setRequestMethod("GET");
                    conn.connect();

                    // the auth data comes back in the redirect target
                    return conn.getHeaderField("Location");
                } catch (Exception e) {
                    Out.err(e);
                } finally {
                    if (conn != null) conn.disconnect();
                }

                // Any exception ends here, and onPostExecute then treats this literal error value
                // as a failure.
                return ERROR;
            }

            private final static String ERROR = "error";
            private final static String INVALID = "invalid";

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                Out._l("sm_fb :: FBAuthManager :: RESULT received");

                // This runs on the main thread and uses substring matches. A null Location (no
                // header), the error value from doInBackground, or any Location that contains
                // error or invalid anywhere counts as a failure. A failure destroys the UI helper,
                // hides the loader and calls onErr.
                if (Strings.nullOrZeroLen(result) || result.contains(ERROR) || result.contains(INVALID)) {
                    onDestroy();
                    LoadingManager.hide(null);

                    if (onErr != null)
                        onErr.onError();

                } else {
                    if (onOk != null)
                        onOk.onCall(result);
                }
            }
        };

        tmpGetData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pToken);
    }

    /**
     * In test builds, it also calls AppEventsLogger.activateApp with the UI context.
     */
    protected static void onResume() {
        if (mUiHelper != null)
            mUiHelper.onResume();

        if (StartupVars.TEST_BUILD)
            AppEventsLogger.activateApp(UI.getUIContext());

    }

    protected static void onPause() {
        if (mUiHelper != null)
            mUiHelper.onPause();

        if (StartupVars.TEST_BUILD)
            AppEventsLogger.activateApp(UI.getUIContext());
    }

    public static void onDestroy() {
        if (mUiHelper != null)
            mUiHelper.onDestroy();
    }

    /**
     * AuthManager sends only request code 64206 here.
     */
    protected static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mUiHelper != null)
            mUiHelper.onActivityResult(requestCode, resultCode, data);
    }
}
