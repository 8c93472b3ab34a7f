/*
 * Runs the app's startup flow and, once it finishes, the server session. A user who is already
 * logged in goes straight to loading app info. A new user goes through the gender, intro and login
 * screens first, then to the same info loading. Info loading runs the loader, then the checker,
 * then doAfterInfoChecked. That step waits for the app to resume if it is paused, checks the
 * connection, registers the server and network listeners, runs SFInterface and starts
 * UserSpaceManager. Each async callback checks the shared mIsDead flag, and stopAndDestruct sets
 * that flag once and then tears everything down.
 */
package p4t.smdg;

import com.facebook.widget.LoginButton;

import java.util.List;

import net.sf.json.JSONObject;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.helpers.SystemNotifyManager;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.scheduler.AlarmHelper;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.ShortcutHelper;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.DateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.core.framework.messages.MessageObject;
import p4t.smdg.core.framework.server.sf.SFInterface;
import p4t.smdg.core.framework.server.sf.SFTransObject;
import p4t.smdg.core.framework.server.sf.event.SFEventDispatcher;
import p4t.smdg.core.framework.server.sf.event.SFEventsListener;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.stats.AppInstallReceiver;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.app_info.AppInfoChecker;
import p4t.smdg.modules.app_info.AppInfoLoader;
import p4t.smdg.modules.auth.AuthManager;
import p4t.smdg.modules.auth.VKAuthManager;
import p4t.smdg.modules.gender.GenderUI;
import p4t.smdg.modules.intro.IntroUI;
import p4t.smdg.modules.login.LoginUI;
import p4t.smdg.modules.payments.BuyPremiumManager;
import p4t.smdg.modules.preintro.LoaderUI;
import p4t.smdg.modules.preintro.LoadingManager;
import p4t.smdg.modules.profile.ProfileManager;
import p4t.smdg.modules.user_space.UserSpaceManager;
import p4t.smdg.modules.wizard.WizardsManager;

public class GeneralManager implements IDestructible{
	/**
	 * Event name for instant messages on SFEventDispatcher; doAfterInfoChecked subscribes and
	 * stopAndDestruct unsubscribes with this same key, so both must stay in sync.
	 */
	public final static String MSG = "msg";
	private UserSpaceManager mUserSpaceManager;
	private LoaderUI mLoaderUI = null;
	private GenderUI mGenderUI = null;
	private IntroUI mIntroUI = null;
	private LoginUI mLoginUI = null;
	/**
	 * initAppInfoLoaderProcess replaces this with a fresh loader and sets it to null once loading
	 * reports back, so stopAndDestruct only destroys a loader that is still running.
	 */
	private AppInfoLoader mInfoLoader = new AppInfoLoader();
	private AppInfoChecker mAppInfoChecker = null;
	/**
	 * Turns a server push into a MessageObject for MessageManager; obj[0] must be an
	 * SFTransObject, and its getS value becomes the sender id.
	 */
	private SFEventsListener onInstantMessage = new SFEventsListener() {
		
		@Override
		public void invoke(Object... obj) {
			if(!mIsDead){
				JSONObject oInfoObject = ((SFTransObject)obj[0]).getOInfoObject();
				MessageObject tmpMessageObject = new MessageObject();
				tmpMessageObject.mUserID = ((SFTransObject)obj[0]).getS();
				tmpMessageObject.mMessage = SMJsonObject.optSafeString(oInfoObject, "message");
				// The time is stamped locally, from the GMT date at the moment of receipt, not
				// taken from the payload.
				tmpMessageObject.mMsgTime = DateManager.getInstance().getDateGMT().getTime();
				tmpMessageObject.mType = oInfoObject.optInt("type");
				String tmpLang = SMJsonObject.optSafeString(oInfoObject, "lang");
				// A missing or empty "lang" falls back to the app's locale, so mLang is set even
				// when the message has no language.
				if(!Strings.notNullOrZeroLen(tmpLang))
					tmpLang = GeneralInfo.getInstance().getLocale();
				tmpMessageObject.mLang = tmpLang;
				MessageManager.getInstance().addMessage(tmpMessageObject);
			}
		}
	};
	/**
	 * Listens for "secondLogin" on SFEventDispatcher and shows a blocking alert whose button
	 * restarts SFInterface.
	 */
	private IEventsListener mOnSecondLogin = new IEventsListener() {
		
		@Override
		public void invoke(Object... obj) {
			if(!mIsDead){
				UI.showSystemAlert(
						UI.getUIContext().getString(R.string.second_login),
						UI.getUIContext().getString(R.string.second_login_btn),
						new IListener() {
							
							@Override
							public void onCall(Object... args) {
								if(!mIsDead)
									SFInterface.getInstance().restart();
							}
						});
			}
		}
	};
	/**
	 * Registered only when the info check finishes while the app is paused; it removes itself
	 * first, so doAfterInfoChecked runs once on the next resume.
	 */
	private IEventsListener mOnAfterInfoCheckedResume = new IEventsListener() {
		
		@Override
		public void invoke(Object... obj) {
			if(!mIsDead){
				AppStateManager.removeEvent("APP_RESUMED", this);
				doAfterInfoChecked();
			}
		}
	};
	/**
	 * Bound to both the server "login" event and NetworkManager's YES_CONNECTION; it checks
	 * messages and re-arms the alarm, and mOnNetworkDeactivate cancels the alarm on NO_CONNECTION.
	 */
	private IEventsListener mOnNetworkActivity = new IEventsListener() {
		
		@Override
		public void invoke(Object... obj) {
			if(!mIsDead){
				SystemNotifyManager.checkMessages();
				AlarmHelper.getInstance().setAlarm();
			}
		}
	};
	private IEventsListener mOnNetworkDeactivate = new IEventsListener() {
		
		@Override
		public void invoke(Object... obj) {
			if(!mIsDead){
				AlarmHelper.getInstance().cancelAlarm();
			}
		}
	};
	/**
	 * Removes itself from "login" before doing anything, so the full-load stats go out only for
	 * the first server login of this manager.
	 */
	private IEventsListener mOnFirstSFLogin = new IEventsListener() {
		
		@Override
		public void invoke(Object... obj) {
			if(!mIsDead){
				SFEventDispatcher.getInstance().removeEvent("login", mOnFirstSFLogin);
				String tmpReferralValue = AppInstallReceiver.get();
				// The referral suffix is appended only when it has more than the underscore:
				// referral "abc" gives "_abc", length 4, appended; an empty referral gives "_",
				// length 1, so nothing is appended.
				String tmpAddRef = "_" + (Strings.notNullOrZeroLen(tmpReferralValue) ? tmpReferralValue : "");
				AnalyticsModule.sendYMStats("дошло_до_полной_загрузки" + (tmpAddRef.length() > 1 ? tmpAddRef : ""));
				// A second stat is sent only when VIP seconds are strictly positive.
				if(GeneralInfo.getInstance().getVIPseconds() > 0){
					AnalyticsModule.sendYMStats("дошло_до_загрузки_c_VIP");
				}
			}
		}
	};
	/**
	 * Set only by stopAndDestruct. Every listener and callback checks it, because auth, network
	 * and loader replies can arrive after teardown.
	 */
	private boolean mIsDead = false;

	public void startApp(){
		if(!mIsDead){
			AnalyticsModule.sendYMStats("первый_Вход");
			// A logged-in user skips gender, intro and login and goes straight to the loading
			// screen and info loading.
			if(AuthManager.isAlreadyLoggedIn()){
				StartupVars.checkTestData();
				LoadingManager.show();
                initAppInfoLoaderProcess();
			}
			else{
				AnalyticsModule.sendYMStats("unique4_Вход_без_логина");
				ShortcutHelper.addShortcut();
				showGender();
			}
		}
	}
	
	private void showTestUI(){
		if(!mIsDead)
			UserInfoManager.getInstance().loadUsersInfoOurServers("1008906324376118934", new ITypedListener<List<UserInfo>>(){

			@Override
			public void onCall(List<UserInfo> object) {
				LoadingManager.hide(null);
			}}, 
			new IErrorListener(){

				@Override
				public void onError(Object... args) {
				}});
	}
	
	private void showGender(){
		if(!mIsDead){
			// Each screen handler removes its own listener and sets its field to null before
			// moving on, so stopAndDestruct never destroys a screen that was already left.
			mGenderUI = new GenderUI();
			mGenderUI.addEvent("GENDER_CHOSEN", new IEventsListener() {
				
				@Override
				public void invoke(Object... obj) {
					if(!mIsDead){
						mGenderUI.removeEvent("GENDER_CHOSEN", this);
						mGenderUI = null;
						showIntro();
					}
				}
			});
			UI.changeMainLayout(mGenderUI);
		}
	}

	private void showIntro(){
		if(!mIsDead){
			mIntroUI = new IntroUI();
			mIntroUI.addEvent("UI_ADDED", new IEventsListener() {
				
				@Override
				public void invoke(Object... obj) {
					if(!mIsDead){
						mIntroUI.removeEvent("UI_ADDED", this);
						// The back action is set only after the intro is actually added; pressing
						// back drops the intro and shows the gender screen again.
						BackStackManager.setBackAction(IntroUI.class, new IListener() {
							
							@Override
							public void onCall(Object... args) {
								if(!mIsDead){
									mIntroUI = null;
									showGender();
								}
							}
						});
					}
				}
			});
			mIntroUI.addEvent("CONTINUE_CLICKED", new IEventsListener() {
				
				@Override
				public void invoke(Object... obj) {
					if(!mIsDead){
						mIntroUI.removeEvent("CONTINUE_CLICKED", this);
						mIntroUI = null;
						showLogin();
					}
				}
			});
			UI.changeMainLayout(mIntroUI);
		}
	}
	
	private void showLogin(){
		if(!mIsDead){
			mLoginUI = new LoginUI();
			mLoginUI.addEvent("UI_ADDED", new IEventsListener() {
				
				@Override
				public void invoke(Object... obj) {
					if(!mIsDead){
						mLoginUI.removeEvent("UI_ADDED", this);
						// Back from login also returns to the gender screen, not the intro.
						BackStackManager.setBackAction(LoginUI.class, new IListener() {
							
							@Override
							public void onCall(Object... args) {
								if(!mIsDead){
									mLoginUI = null;
									showGender();
								}
							}
						});
					}
				}
			});
			// On VK success, login is left and info loading starts; on failure, an alert is shown,
			// and its button calls VKAuthManager.finish.
			IEventsListener tmpVKAuthEventsListener = new IEventsListener() {

				@Override
				public void invoke(Object... obj) {
					if(!mIsDead)
						AuthManager.authVK(new IListener() {

							@Override
							public void onCall(Object... args) {
								if(!mIsDead){
									mLoginUI = null;
									AnalyticsModule
											.sendYMStats("unique4_Прошёл_авторизацию");
									initAppInfoLoaderProcess();
								}
							}
						}, new IErrorListener() {

							@Override
							public void onError(Object... args) {
								if(!mIsDead)
									UI.showSystemAlert(UI.getLangString(R.string.error_while_loading), new IListener() {
										
										@Override
										public void onCall(Object... args) {
											VKAuthManager.finish();
										}
									});
							}
						});
				}
			};
			mLoginUI.addEvent("SHOW_VK_AUTH", tmpVKAuthEventsListener);
			// LoginUI must pass its LoginButton as obj[0]; on failure only an alert is created and
			// the login screen stays in place.
			IEventsListener tmpFBAuthEventsListener = new IEventsListener() {
				
				@Override
				public void invoke(Object... obj) {
					if(!mIsDead)
						AuthManager.initFBLoginButton((LoginButton)obj[0], new IListener() {
							
							@Override
							public void onCall(Object... args) {
								if(!mIsDead){
									mLoginUI = null;
									AnalyticsModule
											.sendYMStats("unique4_Прошёл_авторизацию");
									initAppInfoLoaderProcess();
								}
							}
						},
						new IErrorListener() {
							
							@Override
							public void onError(Object... args) {
								if(!mIsDead)
									UI.createSystemAlert(UI.getLangString(R.string.error_while_loading));
							}
						});
				}
			};
			mLoginUI.addEvent("INIT_FB_AUTH_BTN", tmpFBAuthEventsListener);
			UI.changeMainLayout(mLoginUI);
		}
	}
	
	/**
	 * The loader fires GAME_INFO_LOADED with a Boolean in obj[0], which is handed to the checker;
	 * a null or non-Boolean value would fail on unboxing.
	 */
	private void initAppInfoLoaderProcess(){
		if(!mIsDead){
			mInfoLoader = new AppInfoLoader();
			mInfoLoader.addEvent("GAME_INFO_LOADED", new IEventsListener() {
				
				@Override
				public void invoke(Object... obj) {
					if(!mIsDead){
						mInfoLoader.removeEvent("GAME_INFO_LOADED", this);
						// The checker is created and started before the loader is destroyed and
						// set to null.
						initAppInfoCheckerProcess((Boolean)obj[0]);
						mInfoLoader.stopAndDestruct();
						mInfoLoader = null;
					}
				}
			});
			mInfoLoader.loadUserInfo();
		}
	}
	
	/**
	 * param is forwarded unchanged to the AppInfoChecker constructor.
	 */
	private void initAppInfoCheckerProcess(boolean param){
		if(!mIsDead){
			mAppInfoChecker = new AppInfoChecker(param);
			mAppInfoChecker.addEvent("APP_INFO_CHECKED", new IEventsListener() {
				
				@Override
				public void invoke(Object... obj) {
					if(!mIsDead){
						mAppInfoChecker.removeEvent("APP_INFO_CHECKED", this);
						// doAfterInfoChecked runs before the checker is destroyed and its field is
						// cleared.
						doAfterInfoChecked();
						mAppInfoChecker.stopAndDestruct();
						mAppInfoChecker = null;
					}
				}
			});
			mAppInfoChecker.startCheck();
		}
	}
	
	/**
	 * If the app is paused, the work waits for APP_RESUMED; otherwise server listeners are wired
	 * only after NetworkManager confirms the connection.
	 */
	private void doAfterInfoChecked(){
		if(!mIsDead){
			if(AppStateManager.getAppIsPaused()){
				AppStateManager.addEvent("APP_RESUMED", mOnAfterInfoCheckedResume);
			}
			else{
				NetworkManager.getInstance().checkConnection(new IListener() {
					
					@Override
					public void onCall(Object... args) {
						if(!mIsDead){
							MessageManager.getInstance().init();
							// All listeners are attached before SFInterface.run, so events fired
							// once the session starts reach them. "login" gets two listeners: one
							// re-arms the alarm, one sends the first-login stats.
							SFEventDispatcher.getInstance().addEvent(GeneralManager.MSG, onInstantMessage);
							SFEventDispatcher.getInstance().addEvent("secondLogin", mOnSecondLogin);
							SFEventDispatcher.getInstance().addEvent("login", mOnNetworkActivity);
							SFEventDispatcher.getInstance().addEvent("login", mOnFirstSFLogin);
							NetworkManager.getInstance().addEvent("YES_CONNECTION", mOnNetworkActivity);
							NetworkManager.getInstance().addEvent("NO_CONNECTION", mOnNetworkDeactivate);
							SFInterface.getInstance().run();
							mUserSpaceManager = new UserSpaceManager();
							mUserSpaceManager.start();
						}
					}
				});
			}
			// Runs on both branches, so the alarm is set even while the session start is deferred
			// to resume.
			AlarmHelper.getInstance().setAlarm();
		}
	}
	
	/**
	 * Safe to call more than once, since the mIsDead guard makes later calls do nothing. Listener
	 * fields are set to null after they are removed. Held screens and loaders have all listeners
	 * for each event name removed and are destroyed. BuyPremiumManager, WizardsManager and
	 * ProfileManager are stopped through their static teardown.
	 */
	@Override
	public void stopAndDestruct() {
		if(!mIsDead){
			mIsDead = true;
			GlobalEventDispatcher.getInstance().removeEvent("APP_RESUMED", mOnAfterInfoCheckedResume);
			if(mOnSecondLogin != null){
				SFEventDispatcher.getInstance().removeEvent("secondLogin", mOnSecondLogin);
				mOnSecondLogin = null;
			}
			if(mOnNetworkActivity != null){
				SFEventDispatcher.getInstance().removeEvent("login", mOnNetworkActivity);
				NetworkManager.getInstance().removeEvent("YES_CONNECTION", mOnNetworkActivity);
				// mOnNetworkDeactivate is removed inside the mOnNetworkActivity check, because the
				// two were registered together.
				NetworkManager.getInstance().removeEvent("NO_CONNECTION", mOnNetworkDeactivate);
				mOnNetworkActivity = null;
			}
			if(mOnFirstSFLogin != null){
				SFEventDispatcher.getInstance().removeEvent("login", mOnFirstSFLogin);
				mOnFirstSFLogin = null;
			}
			if(onInstantMessage != null){
				SFEventDispatcher.getInstance().removeEvent(GeneralManager.MSG, onInstantMessage);
				onInstantMessage = null;
			}
			if(mUserSpaceManager != null){
				mUserSpaceManager.stopAndDestruct();
				mUserSpaceManager = null;
			}
			if(mGenderUI != null){
				mGenderUI.removeEvent("GENDER_CHOSEN");
				mGenderUI.stopAndDestruct();
				mGenderUI = null;
			}
			if(mIntroUI != null){
				mIntroUI.removeEvent("UI_ADDED");
				mIntroUI.removeEvent("CONTINUE_CLICKED");
				mIntroUI.stopAndDestruct();
				mIntroUI = null;
			}
			if(mLoginUI != null){
				mLoginUI.removeEvent("UI_ADDED");
				mLoginUI.removeEvent("SHOW_VK_AUTH");
				mLoginUI.removeEvent("INIT_FB_AUTH_BTN");
				mLoginUI.stopAndDestruct();
				mLoginUI = null;
			}
			if(mInfoLoader != null){
				mInfoLoader.removeEvent("GAME_INFO_LOADED");
				mInfoLoader.stopAndDestruct();
				mInfoLoader = null;
			}
			if(mAppInfoChecker != null){
				mAppInfoChecker.removeEvent("APP_INFO_CHECKED");
				mAppInfoChecker.stopAndDestruct();
				mAppInfoChecker = null;
			}
			if(mLoaderUI != null){
				mLoaderUI.stopAndDestruct();
				mLoaderUI = null;
			}
			// These static managers are stopped whether or not this instance ever reached the
			// session stage.
			BuyPremiumManager.stopAndDestruct();
			WizardsManager.stopAndDestruct();
			ProfileManager.stopAndDestruct();
		}
	}
}
