/*
 * Runs the VK login flow. auth initializes the VK SDK with a listener and starts authorization.
 * When a new VK token arrives, it is sent to the server at VKAuth.getUrl(), whose redirect
 * Location carries the app's own credentials. Those are parsed with VKAuth.parseAppAuthUrl and
 * stored through AuthManager.saveAppAuth, with the sig value as the auth key and a fixed platform
 * prefix. The remaining methods forward activity lifecycle events and results to VKUIHelper, using
 * the context from UI.getUIContext().
 */
package p4t.smdg.modules.auth;

import android.content.Intent;
import android.os.AsyncTask;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKCaptchaDialog;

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
import p4t.smdg.modules.auth.vk.VKAuth;
import p4t.smdg.modules.preintro.LoadingManager;

public class VKAuthManager {
    /**
     * Scope list passed to both authorize calls: the first one and the one after a token expires.
     */
    protected static final String[] mScope = new String[]{"offline"};

    protected static void init() {
        VKUIHelper.onCreate(UI.getUIContext());
    }

    /**
     * Each call initializes the SDK again with a new listener bound to this call's onOk and onErr,
     * then starts authorization. The test flag picks the app ID resource.
     */
    protected static void auth(final IListener onOk, final IErrorListener onErr) {
        String tmpAppId;
        if (StartupVars.TEST_BUILD)
            tmpAppId = UI.getLangString(R.string.vk_test_app_id);
        else
            tmpAppId = UI.getLangString(R.string.vk_app_id);

        VKSdk.initialize(new VKSdkListener() {
            @Override
            public void onCaptchaError(VKError captchaError) {
                Out._l("sm_vk :: VKAuthManager :: onCaptchaError ");
                new VKCaptchaDialog(captchaError).show();
            }

            @Override
            public void onTokenExpired(VKAccessToken expiredToken) {
                Out._l("sm_vk :: VKAuthManager :: onTokenExpired ");
                // An expired token starts a new authorization with the same scope instead of
                // reporting an error.
                VKSdk.authorize(mScope, true, false);
            }

            @Override
            public void onAccessDenied(VKError authorizationError) {
                // Only error code -101 reaches onErr. Any other denial calls nothing, so the
                // caller gets neither callback.
                if (authorizationError.errorCode == -101 && onErr != null)
                    onErr.onError();
            }

            @Override
            public void onReceiveNewToken(final VKAccessToken newToken) {
                //если прошла авторизация
                if (Strings.notNullOrZeroLen(newToken.accessToken)) {
                    // An empty token is ignored and neither listener is called.
                    // getKeyFromOurServer hides the loader shown here only on failure.
                    LoadingManager.show();
                    if (Strings.notNullOrZeroLen(newToken.accessToken)) {
                        getKeyFromOurServer(newToken.accessToken,
                                new ITypedListener<String>() {
                                    @Override
                                    public void onCall(String data) {
                                        try {
                                            // The Location value is URL-encoded, so it is decoded
                                            // first, and any parse or save exception goes to
                                            // onErr. Unlike the Facebook flow, no session is
                                            // reset, and onErr is passed straight to the exchange.
                                            JSONObject authData = VKAuth.parseAppAuthUrl(URLDecoder.decode(data));
                                            AuthManager.saveAppAuth(SMJsonObject.optSafeString(authData, "user_id"),
                                                    "0xC00000000000000L",
                                                    SMJsonObject.optSafeString(authData, "sig"),
                                                    SMJsonObject.optSafeString(authData, "access_token"),
                                                    SMJsonObject.optSafeString(authData, "expires_in"));

                                            if (onOk != null)
                                                onOk.onCall();

                                        } catch (Exception e) {
                                            Out.err(e);
                                            if (onErr != null)
                                                onErr.onError();
                                        }
                                    }
                                }, onErr);

                    } else {
                        if (onErr != null)
                            onErr.onError();
                    }
                }
            }
        }, tmpAppId);

        VKSdk.authorize(mScope, true, false);
    }

    /**
     * The token is appended to VKAuth.getUrl() without encoding, and the task runs on
     * THREAD_POOL_EXECUTOR.
     */
    protected static void getKeyFromOurServer(final String pToken, final ITypedListener<String> onOk, final IErrorListener onErr) {
        AsyncTask<String, Void, String> tmpGetData = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String pArgs[]) {
                String tmpUrl = VKAuth.getUrl() + pArgs[0];
                HttpURLConnection conn = null;

                try {
                    conn = (HttpURLConnection) new URL(tmpUrl).openConnection();
                    // Redirects are not followed, so the Location header of the first response can
                    // be returned. The read timeout is 10 seconds and the connect timeout is 60
                    // seconds.
                    conn.setInstanceFollowRedirects(false);
                    conn.setReadTimeout(10000);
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

                return ERROR;
            }

            protected final static String ERROR = "error";

            @Override
            protected void onPostExecute(String pResult) {
                super.onPostExecute(pResult);

                Out._l("sm_vk :: VKAuthManager :: RESULT received");

                // A null Location, the error value from doInBackground, or any result that
                // contains error counts as a failure. Unlike the Facebook version, invalid is not
                // checked here and the UI helper is not destroyed.
                if (Strings.nullOrZeroLen(pResult) || pResult.contains(ERROR)) {
                    LoadingManager.hide(null);
                    if (onErr != null)
                        onErr.onError();
                } else {
                    if (onOk != null)
                        onOk.onCall(pResult);
                }
            }
        };

        tmpGetData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pToken);
    }

    protected static void onResume() {
        VKUIHelper.onResume(UI.getUIContext());
    }

    protected static void onDestroy() {
        VKUIHelper.onDestroy(UI.getUIContext());
    }

    /**
     * Closes the activity that VKUIHelper reports as top, if there is one.
     */
    public static void finish() {
        if (VKUIHelper.getTopActivity() != null)
            VKUIHelper.getTopActivity().finish();
    }

    /**
     * AuthManager sends only request code 61992 here.
     */
    protected static void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKUIHelper.onActivityResult(UI.getUIContext(), requestCode, resultCode, data);
    }
}
