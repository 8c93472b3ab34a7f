/*
 * Shows a login web page inside the module layout and watches each page the WebView starts loading
 * until the server redirect carries either an error or a result payload. Adding to stage runs
 * init, which sets up the captions and progress dialog, and then authClient, which sets up the
 * WebView; once the connection check calls back, loadUrl clears cookies and opens the dialog. On a
 * valid result, parseAppAuthResponse saves the credentials through AuthManager and posts
 * FB_AUTH_SUCCESS, whose handler sets mGoOut and calls mDismissListener so USER_LOGGED_TO_PLATFORM
 * is dispatched. Callbacks check mIsDead, which stopAndDestruct sets before it releases the views.
 */
package p4t.smdg.modules.auth.fb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.modules.auth.AuthManager;

public class FBAuthUI extends ObjectUI implements ICanBeDisplayed {

  private ViewSwitcher mViewSwitcher = null;

  private WebView mWebView = null;

  private static final int FB_AUTH_SUCCESS = 2;

  public static final String USER_LOGGED_TO_PLATFORM = "USER_LOGGED_TO_PLATFORM";

  public static final String UI_ADDED = "UI_ADDED";

  /**
   * Set true only when the success message is handled; afterwards onPageFinished leaves the
   * progress dialog alone, and it gates the USER_LOGGED_TO_PLATFORM dispatch. stopAndDestruct
   * resets it.
   */
  private boolean mGoOut = false;

  /**Хендлер для UI*/
  private Handler mHandler = new Handler(){
    // Created with the no-argument constructor, so it is bound to the looper of the thread that
    // constructs this object. FB_AUTH_SUCCESS comes from parseAppAuthResponse after the
    // credentials are saved, and other codes fall through to the default handling.
    @Override
    public void handleMessage(Message msg) {
      if( !mIsDead){
        switch (msg.what) {
          case FB_AUTH_SUCCESS:{
            mGoOut = true;
            mDismissListener.onDismiss(null);
            break;
          }
          default:{
            super.handleMessage(msg);
            break;
          }
        }
      }
    }
  };

  /**
   * Only registers the stage listener; view lookup and the page load wait until ON_ADDED_TO_STAGE
   * fires.
   */
  public FBAuthUI() {
    super(R.layout.m_auth);

    if (!mIsDead){
      addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {
        @Override
        public void invoke(Object...obj) {
          if (!mIsDead) onAddedToStage();
        }
      });
    }
  }

  @Override
  public ObjectUI getUI() {
    return this;
  }

  /**
   * init must run before authClient because the page callbacks use mViewSwitcher. UI_ADDED is
   * dispatched once the connection check has been requested, not after the page loads.
   */
  private void onAddedToStage(){
    if (!mIsDead) {
      AnalyticsModule.sendYMStats("окно_Фейсбук");
      init();
      authClient();
      dispatchEvent(UI_ADDED);
    }
  }

  private void init() {
    if(!mIsDead) {
      mViewSwitcher = (ViewSwitcher) mMainView.findViewById(R.id.vsAuth);
      TextView tmpTxtWelcome = (TextView) mMainView.findViewById(R.id.txtWelcome);
      TextView tmpTxtWelcome2 = (TextView) mMainView.findViewById(R.id.txtWelcome2);
      tmpTxtWelcome2.setText(R.string.facebook);

      SMFonts.setOtradaTo(tmpTxtWelcome, tmpTxtWelcome2);
      // The dialog is keyed by this class and is closed by onPageFinished (unless mGoOut is set),
      // by a parse failure, or by stopAndDestruct.
      UI.showProgress(FBAuthUI.class, "", mContext.getString(R.string.loading_FB_window));
    }
  }

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  private void authClient() {
    if(!mIsDead) {

      mWebView = (WebView) mMainView.findViewById(R.id.webView1);
      mWebView.clearCache(true);
      mWebView.getSettings().setDomStorageEnabled(true);
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setSavePassword(false);
      mWebView.getSettings().setSaveFormData(false);

      // pauseTimers, called in destroyWebView, pauses timers for every WebView in the process, so
      // resuming them here undoes a pause left by an earlier instance.
      mWebView.resumeTimers();
      // Requests focus on press and release so the page can take text input; returning false still
      // lets the WebView handle the touch itself.
      mWebView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if(!mIsDead) {
            switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
              case MotionEvent.ACTION_UP:
                if (!v.hasFocus()) {
                  try {
                    v.requestFocus();
                  } catch (Exception e) {
                    Out.err(e);
                  }
                }
                break;
            }
          }
          return false;
        }//onTouch
      });//setOnTouchListener

      mWebView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          if (!mIsDead){

            super.onPageStarted(view, url, favicon);

            // Clicks stay off while a page loads and are turned back on by the deferred task in
            // onPageFinished.
            if (mWebView != null) mWebView.setClickable(false);

            // Once navigation leaves the dialog and the mobile site, which is the redirect toward
            // the callback server, the switcher flips away from the WebView, but only while the
            // WebView is the child on show.
            if((!url.contains("https://www.facebook.com/dialog/oauth")) &&
               (!url.contains("m.facebook.com"))&&
               mViewSwitcher.getCurrentView().getId() ==R.id.webView1){
              mViewSwitcher.showNext();
            }
            try{
              // Every started address is decoded as UTF-8 first, so the JSON after result= can be
              // matched and parsed; decode or parse failures are only logged.
              parseAppAuthResponse(URLDecoder.decode(url, "UTF-8"));
            }
            catch (Exception e){
              Out.err(e);
            }
          }
        }//onPageStarted

        @Override
        public void onPageFinished(WebView view, String url) {
          if (!mIsDead) {
            super.onPageFinished(view, url);
            // Deferred through the handler by one millisecond; after a success the progress dialog
            // is left open for stopAndDestruct to close.
            mHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if(!mIsDead) {
                  if (!mGoOut) UI.stopProgressDialog(FBAuthUI.class);
                  if (mWebView != null) mWebView.setClickable(true);
                }
              }
            }, 1);
          }
        }//pageFinished
      });

      NetworkManager.getInstance().checkConnection(new IListener() {
        @Override
        public void onCall(Object... args) {
          loadUrl();
        }
      });

    }//all okay
  }//method authClient

  private void loadUrl() {
    if (!mIsDead) {
      // Removing all cookies means each login starts with no stored session, and the app id is
      // chosen by TEST_BUILD in the same way the hosts are chosen in FBAuth.
      CookieSyncManager.createInstance(mContext);
      CookieManager.getInstance().removeAllCookie();

      String tmpAppId = null;

      if (StartupVars.TEST_BUILD) tmpAppId = mContext.getString(R.string.fb_test_app_id);
      else tmpAppId = mContext.getString(R.string.fb_app_id);

      mWebView.loadUrl(FBAuth.getUrl(tmpAppId, FBAuth.getSettings()));
    }
  }

  /**
   * Handles three cases. An address with error= brings the WebView back on show, and one with
   * result={ is parsed and saved. A null address, or a payload missing a required key, lands in
   * the catch, which closes the progress dialog. Example:
   * result={"access_token":"t","auth_key":"k"} is saved and signalled, while an empty auth_key
   * makes parseAppAuthUrl throw.
   */
  private void parseAppAuthResponse(String url){
    if (!mIsDead) {
      try{
        if(url ==null){
          throw new Exception();
        }
        if(url.contains("error=")){ //все плохо.
          if (mViewSwitcher.getCurrentView().getId() !=R.id.webView1) mViewSwitcher.showNext();
        }else if(url.contains("result={")){
          JSONObject tmpJsonObject = FBAuth.parseAppAuthUrl(url);
          /**сохраняем данные*/
          AuthManager.saveAppAuth(SMJsonObject.optSafeString(tmpJsonObject,
              FBAuth.USER_ID), "0xE00000000000000L",
              SMJsonObject.optSafeString(tmpJsonObject, FBAuth.FB_AUTH_KEY),
              SMJsonObject.optSafeString(tmpJsonObject, FBAuth.ACCESS_TOKEN),
              SMJsonObject.optSafeString(tmpJsonObject, FBAuth.EXPIRES_IN));

          // Sent only after saveAppAuth returns, so listeners of USER_LOGGED_TO_PLATFORM run after
          // the credentials are stored.
          mHandler.sendMessage(mHandler.obtainMessage(FB_AUTH_SUCCESS));
        }else if(url.contains("service.example") && !url.contains("redirect")){//т.е. идет переадресация, до момента, пока не будет ошибки или ответа
        }
      }//try
      catch(Exception e){
        UI.stopProgressDialog(FBAuthUI.class);
        Out.err(e);
      }
    }//alive
  }//parseAppAuthResponse

  /**
   * Called straight from the handler with a null dialog, so it must not use its argument; nothing
   * is dispatched unless mGoOut was set by the success message.
   */
  private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener(){
    /**срабатывает при скрытии окошка с авторизацией. исли скрылся, потому что авторизировался, то диспачим на вормочку
     * о том, что можно сейвать и загружать изображение*/
    @Override
    public void onDismiss(DialogInterface dialog) {
      if (!mIsDead && mGoOut) dispatchEvent(USER_LOGGED_TO_PLATFORM);
    }
  }; //mDismissListener

  /**
   * Loads a blank page to drop the current content, pauses timers, detaches listeners and child
   * views, then destroys the WebView and clears the field.
   */
  private void destroyWebView() {
    if (mWebView != null) {
      mWebView.clearHistory();
      mWebView.clearCache(true);
      mWebView.loadUrl("about:blank"); // clear webView content
      mWebView.pauseTimers();
      mWebView.destroyDrawingCache();
      mWebView.removeAllViews();
      mWebView.removeAllViewsInLayout();
      mWebView.removeCallbacks(null);
      /**api >= 11*/
      if (Build.VERSION.SDK_INT >= 11) {
        mWebView.removeOnAttachStateChangeListener(null);
        mWebView.removeOnLayoutChangeListener(null);
      }
      mWebView.setOnTouchListener(null);
      mWebView.setOnClickListener(null);
      mWebView.freeMemory();
      mWebView.destroy();
      mWebView = null;
    }
  }

  /**
   * Runs once because of the mIsDead guard. Setting mIsDead first makes any callback still in
   * flight a no-op before the fields it uses are nulled.
   */
  @Override
  public void stopAndDestruct() {
    if (!mIsDead) {
      mIsDead = true;
      BackStackManager.clearBackAction(FBAuthUI.class);
      UI.stopProgressDialog(FBAuthUI.class);
      InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (mWebView != null) {
        // The window token comes from the live WebView, so the keyboard is hidden before
        // destroyWebView releases it.
        imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
      }

      mDismissListener = null;
      mGoOut = false;

      if (mHandler != null) {
        // Drops a queued FB_AUTH_SUCCESS message and the delayed onPageFinished task, so neither
        // runs after teardown.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
      }

      if (mViewSwitcher != null) {
        mViewSwitcher.reset();
        mViewSwitcher = null;
      }

      if (mWebView != null) {
        destroyWebView();
        mWebView = null;
      }
      /**НЕ ПЕРЕНОСИМ ВЫШЕ МЕТОД чтобы не зачиcтил mMainView*/
      super.stopAndDestruct();
    }
  }
}
