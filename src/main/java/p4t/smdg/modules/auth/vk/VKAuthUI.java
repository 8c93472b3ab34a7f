/*
 * Runs VK login in a WebView and reports success through events. Once the screen is on stage, init
 * shows a progress dialog and authClient prepares the WebView. It also clears cookies and loads
 * the authorize URL after a connection check, and then UI_ADDED is dispatched. Every page start is
 * URL-decoded and checked by parseAppAuthResponse. When the URL carries sig and access_token, the
 * credentials and email are saved and VK_AUTH_SUCCESS is posted. The handler then sets mGoOut and
 * calls the dismiss listener, which dispatches USER_LOGGED_TO_PLATFORM. mIsDead, set once in
 * stopAndDestruct, guards every callback, because WebView, handler and network callbacks can still
 * arrive after teardown.
 */
package p4t.smdg.modules.auth.vk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.net.URLDecoder;

import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.modules.auth.AuthManager;

public class VKAuthUI extends ObjectUI implements ICanBeDisplayed {
	public static final String UI_ADDED				= "UI_ADDED";
	public static final String USER_LOGGED_TO_PLATFORM	= "USER_LOGGED_TO_PLATFORM";
	public static final int VK_AUTH_SUCCESS			= 2;
	
	/**
	 * Static, so it is shared by all instances; each page start sets it so the following
	 * onPageFinished hides the progress 1500 ms later instead of at once.
	 */
	private static boolean mHaveProgress				= false;
	private ViewSwitcher mViewSwitcher					= null;
	private WebView mWebView							= null;
	/**
	 * True once login succeeded; it keeps the progress dialog up and is the only condition under
	 * which the dismiss listener dispatches.
	 */
	private boolean mGoOut								= false;
    /**
     * Success goes through a message, so the event is dispatched later on this handler's looper
     * rather than inside parseAppAuthResponse.
     */
    private Handler mHandler                            = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (!mIsDead) {
        		switch(msg.what) {
        		case VK_AUTH_SUCCESS:
        			mGoOut = true;
        			// The dialog argument is null; the listener ignores it.
        			mDismissListener.onDismiss(null);
        			break;
        			
        		default:
        			super.handleMessage(msg);
        		}
        	}
        }
    };
    
	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (!mIsDead && mGoOut) {
				dispatchEvent(USER_LOGGED_TO_PLATFORM);
			}
		}
	};

	public VKAuthUI() {
		super(R.layout.m_auth);
		addEvent(ON_ADDED_TO_STAGE, new IEventsListener() {
			@Override
			public void invoke(Object... obj) {
				if (!mIsDead)
					onAddedToStage();
			}
		});
	}
	
	@Override
	public ObjectUI getUI() {
		return this;
	}
	
	/**
	 * init must run before authClient because the WebView client's callbacks use mViewSwitcher.
	 */
	private void onAddedToStage() {
		if (!mIsDead) {
			AnalyticsModule.sendYMStats("окно_Вконтакте");
			init();
			authClient();
			dispatchEvent(UI_ADDED);
		}
	}
	
	private void init() {
		if (!mIsDead) {
			mViewSwitcher = (ViewSwitcher) mMainView.findViewById(R.id.vsAuth);
			TextView tmpTxtWelcome = (TextView) mMainView.findViewById(R.id.txtWelcome);
			TextView tmpTxtWelcome2 = (TextView) mMainView.findViewById(R.id.txtWelcome2);
			tmpTxtWelcome2.setText(R.string.vk);
			SMFonts.setOtradaTo(tmpTxtWelcome, tmpTxtWelcome2);
			// The dialog is keyed by this class and is stopped by onPageFinished or
			// stopAndDestruct.
			UI.showProgress(VKAuthUI.class, "", mContext.getString(R.string.loading_VK_window));
		}
	}
	
	private void authClient() {
		if (!mIsDead) {
			mWebView = (WebView) mMainView.findViewById(R.id.webView1);
			// Clearing the cache, turning off saved passwords and form data, and removing cookies
			// below make each login start without an earlier VK session.
			mWebView.clearCache(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setSavePassword(false);
			mWebView.getSettings().setSaveFormData(false);
			mWebView.resumeTimers();
			// Taps give the WebView focus when it lacks it, so its form fields can take input.
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (!mIsDead) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!mIsDead && !v.hasFocus()) {
								try {
									v.requestFocus();
								} catch (Exception e) {
									Out.err(e);
								}
							}
							break;
						}
					}
					
					return false;		// the WebView still handles the touch itself
				}
			});
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					if (!mIsDead) {
						// As soon as a page other than the authorize page starts while the WebView
						// is shown, the switcher moves to its other child.
						if (!url.contains("oauth.vk.com/authorize") &&
								mViewSwitcher.getCurrentView().getId() == R.id.webView1) {
							mViewSwitcher.showNext();
						}
						mHaveProgress = true;
						try {
							// Decoding turns escapes such as %22 back into quotes, so the JSON
							// after result= can be parsed; decode or parse failures are only
							// logged.
							parseAppAuthResponse(URLDecoder.decode(url, "UTF-8"));
						} catch (Exception e) {
							Out.err(e);
						}
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (!mIsDead) {
						if (mHaveProgress) {
							// While mGoOut is false the dialog is hidden after 1500 ms; after
							// success it stays until stopAndDestruct.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!mIsDead) {
										if (!mGoOut)
											UI.stopProgressDialog(VKAuthUI.class);
										mHaveProgress = false;
									}
								}
							}, 1500);
						} else {
							if (!mGoOut)
								UI.stopProgressDialog(VKAuthUI.class);
							mHaveProgress = false;
						}
					}
				}
			});
			
			// The sync manager is created before CookieManager is used, as older API levels
			// require.
			CookieSyncManager.createInstance(mContext);
			CookieManager.getInstance().removeAllCookie();
			Resources tmpResources = mContext.getResources();
			final String appId;
			// Test builds use a separate app id, matching the test redirect host in VKAuth.getUrl.
			if (StartupVars.TEST_BUILD) {
				appId = tmpResources.getString(R.string.vk_test_app_id);
			} else {
				appId = tmpResources.getString(R.string.vk_app_id);
			}
			
			NetworkManager tmpNetworkManager = NetworkManager.getInstance();
			// The load happens inside the callback and rechecks mIsDead, because the screen may be
			// destroyed before the check answers.
			tmpNetworkManager.checkConnection(new IListener() {
				@Override public void onCall(Object... args) {
					if (!mIsDead) {
						mWebView.loadUrl(VKAuth.getUrl(appId, VKAuth.getSettings()));
					}
				}
			});
		}
	}
	
	/**
	 * A null URL is logged. Without "error=" and with both "sig" and "access_token", credentials
	 * are saved and success is posted. Every other case brings the switcher to its next child when
	 * the WebView is not current, and parse failures are logged.
	 */
	private void parseAppAuthResponse(String url) {
		if (!mIsDead) {
			try {
				if (url == null)
					throw new Exception();
				
				if (!url.contains("error=")) {
					if (url.contains("sig") && url.contains("access_token")) {
						JSONObject tmpJsonObject = VKAuth.parseAppAuthUrl(url);
						// Stores user id, sig, access token and expiry from the parsed JSON
						// through AuthManager.
						AuthManager.saveAppAuth(SMJsonObject.optSafeString(tmpJsonObject, VKAuth.USER_ID), 
									"0xC00000000000000L", SMJsonObject.optSafeString(tmpJsonObject, VKAuth.SIG), 
									SMJsonObject.optSafeString(tmpJsonObject, VKAuth.ACCESS_TOKEN), 
									SMJsonObject.optSafeString(tmpJsonObject, VKAuth.EXPIRES_IN));
						// Email is kept on the shared user info, and is present only when the
						// email scope was granted.
						UserInfoManager.getInstance().getUserInfo().mEmail = 
										SMJsonObject.optSafeString(tmpJsonObject, VKAuth.EMAIL);
						mHandler.sendMessage(mHandler.obtainMessage(VK_AUTH_SUCCESS));
						
						return;
					}
				} else {
					if (mViewSwitcher.getCurrentView().getId() != R.id.webView1) {
						mViewSwitcher.showNext();
						
						return;
					}
				}
				if (mViewSwitcher.getCurrentView().getId() != R.id.webView1) {
					mViewSwitcher.showNext();
				}
			} catch (Exception e) {
				Out.err(e);
			}
		}
	}
	
	/**
	 * about:blank and pauseTimers stop page activity; pauseTimers affects every WebView in the
	 * process. The listener removals exist only from API 11.
	 */
	private void destroyWebView() {
		if (mWebView != null) {
			mWebView.clearHistory();
			mWebView.clearCache(true);
	        mWebView.loadUrl("about:blank");
	        mWebView.pauseTimers();
	        mWebView.destroyDrawingCache();
	        mWebView.removeAllViews();
	        mWebView.removeAllViewsInLayout();
	        mWebView.removeCallbacks(null);
	        if (Build.VERSION.SDK_INT >= 11) {
	        	mWebView.removeOnAttachStateChangeListener(null);
	        	mWebView.removeOnLayoutChangeListener(null);
	        }
	        mWebView.setOnTouchListener(null);
	        mWebView.freeMemory();
	        mWebView = null;
		}
	}
	
	/**
	 * mIsDead is set first so pending callbacks bail out, and a second call does nothing. The
	 * keyboard is hidden while the WebView still has a window token. Clearing the handler's queue
	 * drops a pending VK_AUTH_SUCCESS. super runs last, after this class's state is released.
	 */
	@Override
	public void stopAndDestruct() {
		if (!mIsDead) {
			mIsDead = true;

			UI.stopProgressDialog(VKAuthUI.class);
			BackStackManager.clearBackAction(VKAuthUI.class);
			if (mWebView != null) {
	            ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE))
	            .hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
			}
			mDismissListener = null;
			mGoOut = false;
			
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
				mHandler = null;
			}
			mHaveProgress = false;
			if (mViewSwitcher != null) {
				mViewSwitcher.reset();
				mViewSwitcher = null;
			}
			if (mWebView != null) {
				destroyWebView();
				mWebView = null;
			}	
			
			super.stopAndDestruct();
		}
	}
}
