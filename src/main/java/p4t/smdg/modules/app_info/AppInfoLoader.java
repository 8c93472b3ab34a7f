/*
 * Loads the signed-in user's profile and then the game's account state, and ends by dispatching
 * GAME_INFO_LOADED with a flag saying whether the location needs confirming. loadUserInfo first
 * tries a profile cached in local storage. A cached profile with an ID and a name goes straight to
 * loadFromOurServers. Otherwise the profile is fetched from the platform, cached, pushed to the
 * game server through GameAmfHelper.getset, and then handed to loadFromOurServers, which merges
 * the server's copy and runs mLoadGameInfo. Every network step waits for a NetworkManager
 * connection check, and every callback returns at once after stopAndDestruct sets mIsDead.
 */
package p4t.smdg.modules.app_info;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.sms.SMSManager;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.droid.utils.SerializeHelper;
import p4t.smdg.core.framework.DateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.LocalDataManager;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.money.BankVars;
import p4t.smdg.core.framework.money.purchases.Partners;
import p4t.smdg.core.framework.money.purchases.SubscriptorHelper;
import p4t.smdg.core.framework.money.purchases.indosat.IndosatSmsProcessor;
import p4t.smdg.core.framework.money.purchases.m_touche.MToucheSmsProcessor;
import p4t.smdg.core.framework.platformproxy.PPMain;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.ArgsUtil;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.auth.AuthManager;
import p4t.smdg.modules.game.GameAmfHelper;

/**
 * Event source whose listeners receive GAME_INFO_LOADED; the event's argument is the result of
 * locationNeedsConfirm.
 */
public class AppInfoLoader extends EventDispatcher{

    /**
     * Event name dispatched from each of the three dispatch points at the end of
     * mOnGameInfoLoaded.
     */
    public static final String GAME_INFO_LOADED         = "GAME_INFO_LOADED";
    /**
     * USER_DATA and SM_PROFILE_DATA together address the cached serialized UserInfo; readString
     * and writeString both take this same pair, in the order shown at each call.
     */
    public static final String USER_DATA                = "userData";
    public static final String SM_PROFILE_DATA          = "sm_profile_data";

    /**
     * Used only to delay game-info retries; it stays null if the loader was already dead when
     * built, and is nulled again by stopAndDestruct.
     */
    private Handler mHandler = null;

    public AppInfoLoader() {
        super();
        if (mIsDead) {
            return;
        }
        // The no-argument Handler binds to the constructing thread's Looper, so the loader must be
        // built on a thread that has one, and delayed retries run on that thread.
        mHandler = new Handler();
    }

    /**
     * Entry point of the load chain. It is also run again by the retry alert of error path #2 and
     * by loadFromOurServers when the server has no record, so it can run several times for one
     * loader.
     */
    public void loadUserInfo() {
        Out._l("sm_qq :: AppInfoLoader :: loadUserInfo start!");
        if (mIsDead) {
            return;
        }
        PPMain.initContent();
        // Single-element list holding the platform user ID, the form loadUsersInfoPlatform takes.
        final List<String> tmpUsers = new ArrayList<String>(1);
        tmpUsers.add(GeneralInfo.getInstance().getPlatformUserID());

        // Error path #1, used when the platform record is unusable or getset fails or answers
        // without OK status; it only logs and sends a warning and offers no retry, so the chain
        // stops there.
        final IErrorListener tmpOnMyInfoLoadErr = new IErrorListener() {
            @Override
            public void onError(Object... args) {
                if (mIsDead) {
                    return;
                }
                String tmpErrStr = "";
                if (args != null && args.length > 0 && args[0] != null) {
                    tmpErrStr = args[0].toString();
                }
                Out._l("sm_err :: AppInfoLoader :: onError UserData from platform load error #1");
                GeneralInfo.getInstance().sendWarning(new Exception("UserData from platform load error #1: " + tmpErrStr), true);
            }
        };

        // Error path #2, used when the platform request itself fails; besides the warning it shows
        // a retry alert that restarts loadUserInfo from the cache read.
        final IErrorListener tmpOnMyInfoLoadErr2 = new IErrorListener() {
            @Override
            public void onError(Object... args) {
                if (mIsDead) {
                    return;
                }
                String tmpErrStr = "";
                if (args != null && args.length > 0 && args[0] != null) {
                    tmpErrStr = args[0].toString();
                }
                UI.showSystemAlert(
                        UI.getLangString(R.string.no_connection_with_server),
                        UI.getLangString(R.string.try_again),
                        new IListener() {
                            @Override
                            public void onCall(Object... args) {
                                if (mIsDead) {
                                    return;
                                }
                                loadUserInfo();
                            }
                        }
                );
                Out._l("sm_err :: AppInfoLoader :: onError UserData from platform load error #2");
                GeneralInfo.getInstance().sendWarning(new Exception("UserData from platform load error #2: " + tmpErrStr), true);
            }
        };

        // Result handler for GameAmfHelper.getset; it keeps the profile that was sent so an OK
        // answer can continue into loadFromOurServers with it. If the loader is dead at
        // construction both fields stay null, but onCall then returns before using them.
        class MyIListener implements IListener {

            public UserInfo mUserInfo = null;
            private IErrorListener mOnMyInfoLoadErr = null;

            public MyIListener(UserInfo userInfo, IErrorListener errorListener) {
                if (mIsDead) {
                    return;
                }
                mUserInfo = userInfo;
                mOnMyInfoLoadErr = errorListener;
            }

            @Override
            public void onCall(Object... args) {
                if (mIsDead) {
                    return;
                }
                // The answer arrives as JSON text in args[0]; only a status of OK, in any letter
                // case, counts as success, so a missing status takes the error path.
                JSONObject tmpAns = JSONObject.fromObject(args[0].toString());
                final String tmpStatusStr = SMJsonObject.optSafeString(tmpAns, "status");
                if (Strings.notNullOrZeroLen(tmpStatusStr) && tmpStatusStr.equalsIgnoreCase("OK")) {
                    loadFromOurServers(mUserInfo);
                } else {
                    mUserInfo.toLog();
                    if (StartupVars.TEST_BUILD) {
                        UI.showPopup("MyIListener :: onCall ERROR!");
                    }
                    // The marker string lets the warning sent by error path #1 name this step.
                    mOnMyInfoLoadErr.onError("[Error from tmpOnOurDataSave]");
                }
            }
        }

        // Handles the platform's answer for the one requested user: it checks the record, fills in
        // app-side fields, caches it locally and then sends it to the game server.
        final ITypedListener<List<UserInfo>> tmpOnMyInfoLoaded = new ITypedListener<List<UserInfo>>() {
            @Override
            public void onCall(List<UserInfo> usersArray) {
                if (mIsDead) {
                    return;
                }
                // Only the first entry is used, matching the one-ID request list.
                final UserInfo tmpMyUserInfo = usersArray.get(0);
                if (tmpMyUserInfo != null) {
                    // A record without a small photo URL counts as incomplete and goes to error
                    // path #1 with no arguments, so its warning ends with an empty error string.
                    if (Strings.nullOrZeroLen(tmpMyUserInfo.mPhoto_url_small)) {
                        tmpOnMyInfoLoadErr.onError();
                        return;
                    }
                    // mUserID is set to GeneralInfo's user ID, which loadFromOurServers later
                    // sends to the game server.
                    tmpMyUserInfo.mUserID = GeneralInfo.getInstance().getUserID();
                    // The platform gender is replaced by the stored profile's gender when that is
                    // positive; otherwise the platform value stays and a warning records whether
                    // the stored profile was missing or had a gender of zero or less.
                    if(UserInfoManager.getInstance().getUserInfo() != null && UserInfoManager.getInstance().getUserInfo().mGender > 0){
                        tmpMyUserInfo.mGender = UserInfoManager.getInstance().getUserInfo().mGender;
                    } else {
                        Exception tmpException = null;
                        if (UserInfoManager.getInstance().getUserInfo() == null) {
                            tmpException = new Exception("AppInfoLoader :: userInfo=null;userId=" + tmpMyUserInfo.mUserID);
                            if (GeneralInfo.getInstance().checkOurs()) {
                                tmpException = new Exception("AppInfoLoader :: userInfo=null;userId=" + tmpMyUserInfo.mUserID);
                            }
                        } else if (UserInfoManager.getInstance().getUserInfo().mGender <= 0) {
                            tmpException = new Exception("AppInfoLoader :: userInfo=" + UserInfoManager.getInstance().getUserInfo().toLog() + ";userId = " + tmpMyUserInfo.mUserID);
                            if (GeneralInfo.getInstance().checkOurs()) {
                                tmpException = new Exception("AppInfoLoader :: userInfo=" + UserInfoManager.getInstance().getUserInfo().toLog() + ";userId = " + tmpMyUserInfo.mUserID);
                            }
                        }
                        if (tmpException != null) {
                            Out.err(tmpException);
                            GeneralInfo.getInstance().sendWarning(tmpException, true);
                        }
                    }

                    // Fields sent to the game server through getset, built key by key next to the
                    // UserInfo rather than serialized from it.
                    final JSONObject tmpMyInfoToSave = new JSONObject();
                    // Email is included for two platform prefixes only: with the first it comes
                    // from the platform record, with the second from the profile already in
                    // UserInfoManager when one exists, overwriting the platform value. Any other
                    // prefix sends no email.
                    switch (AuthManager.PLATFORM_PREFIX) {
                        case "0xE00000000000000L":
                            tmpMyInfoToSave.put("email", tmpMyUserInfo.mEmail);
                            break;
                        case "0xC00000000000000L":
                            if (UserInfoManager.getInstance().getUserInfo() != null) {
                                tmpMyUserInfo.mEmail = UserInfoManager.getInstance().getUserInfo().mEmail;
                            }
                            tmpMyInfoToSave.put("email", tmpMyUserInfo.mEmail);
                            break;
                        default:
                            break;
                    }
                    // Installed after the email step so the stored profile carries the email
                    // chosen there; this replaces any profile installed earlier from the cache.
                    UserInfoManager.getInstance().setUserInfo(tmpMyUserInfo);

                    tmpMyInfoToSave.put("gender", tmpMyUserInfo.mGender);
                    tmpMyInfoToSave.put("birthday", tmpMyUserInfo.mBdate);
                    tmpMyInfoToSave.put("surname", tmpMyUserInfo.mLastName);
                    // Photo URLs go under avatars as ph_small, ph_medium and ph_big, the last
                    // taken from the huge-size URL. If a put in the try fails, the error is logged
                    // and avatars is still attached with whatever was put before it.
                    final JSONObject tmpPhotos = new JSONObject();
                    try {
                        tmpMyInfoToSave.put("name", tmpMyUserInfo.mUserName);

                        tmpPhotos.put("ph_small", tmpMyUserInfo.mPhoto_url_small);
                        tmpPhotos.put("ph_medium", tmpMyUserInfo.mPhoto_url_medium);
                        tmpPhotos.put("ph_big", tmpMyUserInfo.mPhoto_url_huge);
                    } catch (Exception e) {
                        Out.err(e);
                    }
                    tmpMyInfoToSave.put("avatars", tmpPhotos);
                    // The server call takes a list of user IDs; here it holds just the app user
                    // ID.
                    final JSONArray tmpUids = new JSONArray();
                    tmpUids.add(GeneralInfo.getInstance().getUserID());

                    // The profile is cached before the server has answered, so a later
                    // loadUserInfo may take the cached route if the profile has an ID and a name.
                    // A write failure is only printed and does not stop the chain.
                    try {
                        LocalDataManager.writeString(
                                USER_DATA,
                                SerializeHelper.toString(tmpMyUserInfo),
                                SM_PROFILE_DATA
                        );
                    } catch (IOException e) {
                        Out._l("sm_ie :: AppInfoLoader :: onCall HERE ERROR!!!!");
                        e.printStackTrace();
                    }

                    // getset waits for the connection check; its answer goes to a new MyIListener,
                    // and both its own failures and a non-OK status reach error path #1.
                    NetworkManager.getInstance().checkConnection(new IListener() {
                        @Override
                        public void onCall(Object... args) {
                            if (mIsDead) {
                                return;
                            }
                            GameAmfHelper.getset(new MyIListener(tmpMyUserInfo, tmpOnMyInfoLoadErr), tmpOnMyInfoLoadErr, tmpMyInfoToSave, tmpUids);
                        }
                    });

                } else {
                    tmpOnMyInfoLoadErr.onError("GameUI :: Error -> MainActivity :: loadUserInfo() :: tmpMyUserInfo == null !");
                }
            }
        };

        // Loading begins with the local cache; everything else in this method runs from this
        // callback.
        LocalDataManager.readString(
                SM_PROFILE_DATA,
                USER_DATA,
                new ITypedListener<String>() {
                    @Override
                    public void onCall(String object) {
                        if (mIsDead) {
                            return;
                        }
                        UserInfo tmpUserInfo = null;
                        // Any failure here, including a missing or unreadable entry, is caught and
                        // leaves tmpUserInfo null, which sends the flow to the platform.
                        try {
                            tmpUserInfo = ((UserInfo) SerializeHelper.fromString(object));

                            Out._l("sm_qq :: AppInfoLoader :: onCall q = " + tmpUserInfo.mQuestion);

                        } catch (Exception e) {
                            Out._l("sm_qq :: GameCentralViewUI :: NO LOCALLY SAVED USER INFO");
                        }
                        // A parsed cached profile is installed at once, before any network answer.
                        if (tmpUserInfo != null) {
                            UserInfoManager.getInstance().setUserInfo(tmpUserInfo);
                        }

                        // The cache is used only when it has both an ID and a user name; for
                        // example, a stub holding just a gender fails this test, and the profile
                        // is fetched from the platform with the retrying error path #2.
                        if (tmpUserInfo == null || Strings.nullOrZeroLen(tmpUserInfo.mUserID) || Strings.nullOrZeroLen(tmpUserInfo.mUserName)) {
                            NetworkManager.getInstance().checkConnection(new IListener() {
                                @Override
                                public void onCall(Object... args) {
                                    if (mIsDead) {
                                        return;
                                    }
                                    UserInfoManager.getInstance().loadUsersInfoPlatform(
                                            tmpUsers,
                                            tmpOnMyInfoLoaded,
                                            tmpOnMyInfoLoadErr2
                                    );
                                }
                            });
                        } else {
                            Out._l("sm_qq :: AppInfoLoader :: onCall ");
                            // Complete cache: the platform request and getset are skipped.
                            loadFromOurServers(tmpUserInfo);
                        }
                    }
                }
        );
    }

    /**
     * Confirms the profile with the game server and, on success, starts the game-info load.
     * mMyUserInfo is the instance that gets merged and installed, so the caller's object is
     * changed in place.
     */
    final void loadFromOurServers(final UserInfo mMyUserInfo) {
        if (mIsDead) {
            return;
        }
        // Request list holding the profile's user ID, which on the platform path is the app ID set
        // in tmpOnMyInfoLoaded.
        final List<String> tmpUsersList = new ArrayList<String>(1);
        tmpUsersList.add(mMyUserInfo.mUserID);

        final ITypedListener<List<UserInfo>> tmpOnOurSrvData = new ITypedListener<List<UserInfo>>() {
            @Override
            public void onCall(List<UserInfo> usersArray) {
                if (mIsDead) {
                    return;
                }
                // A null or empty answer means the server has no record for this ID.
                if (usersArray != null && usersArray.size() > 0) {
                    Out._l("sm_qq :: AppInfoLoader :: onCall usersArray.get(0).question = " + usersArray.get(0).mQuestion);

                    // Server fields are merged into the local profile, which is then installed
                    // before the game-info request starts.
                    mMyUserInfo.mergeInfo(usersArray.get(0));

                    mMyUserInfo.toLog();

                    UserInfoManager.getInstance().setUserInfo(mMyUserInfo);
                    mLoadGameInfo.run();

                } else {
                    // No record: the cache is overwritten with a fresh UserInfo that keeps only
                    // the gender, so the restarted loadUserInfo decides on this stub rather than
                    // on the cached profile that led here.
                    final UserInfo tmpUserInfo = new UserInfo();
                    tmpUserInfo.mGender = mMyUserInfo.mGender;
                    try {
                        LocalDataManager.writeString(
                                USER_DATA,
                                SerializeHelper.toString(tmpUserInfo),
                                SM_PROFILE_DATA
                        );
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    loadUserInfo();
                }
            }
        };


        // The request goes out through sendRequest only after the connection check, so the retry
        // alerts can resend it with the same list and handlers.
        NetworkManager.getInstance().checkConnection(new IListener() {
            @Override
            public void onCall(Object... args) {
                if (mIsDead) {
                    return;
                }
                Out._l("sm_rc :: start");
                // Failure handler for the server request: it reads a status code from the error
                // text and shows one of two retry alerts; each retry resends with this same
                // handler, so repeated failures keep offering retries.
                final IErrorListener tmpOnErr = new IErrorListener() {
                    @Override
                    public void onError(Object... args) {
                        if (mIsDead) {
                            return;
                        }
                        String tmpErrStr = "";
                        if (ArgsUtil.checkFirstElement(args)) {
                            tmpErrStr = args[0].toString();
                        }
                        Out._l("sm_uic :: AppInfoLoader :: AuthManager.isAlreadyLoggedIn() = " + AuthManager.isAlreadyLoggedIn());
                        Out._l("sm_uic :: AppInfoLoader :: AuthManager.PLATFORM_PREFIX = " + AuthManager.PLATFORM_PREFIX);
                        Out._l("sm_uic :: AppInfoLoader :: AuthManager.SM_APP_AUTH_DATA = " + AuthManager.SM_APP_AUTH_DATA);
                        // -1 stands for no usable code; it stays -1 when the text is empty or
                        // isn't a JSON array whose first object has status_code.
                        int tmpErrCode = -1;
                        if (Strings.notNullOrZeroLen(tmpErrStr)) {
                            try {
                                // Example: an error text of [{"status_code":9001}] gives 9001;
                                // plain text such as timeout throws, is logged, and leaves -1.
                                tmpErrCode = JSONArray.fromObject(tmpErrStr).getJSONObject(0).getInt("status_code");
                            } catch (Exception e) {
                                Out.err(e);
                            }
                        }
                        // 9000 and 9001 are treated as a connectivity problem: the
                        // check-connection alert is shown and no warning is sent.
                        if (tmpErrCode == 9000 || tmpErrCode == 9001) {
                            // o holds this handler so the alert listener can pass it on; inside
                            // that listener, this would mean the alert listener itself.
                            final IErrorListener o = this;
                            UI.showSystemAlert(
                                    UI.getLangString(R.string.no_internet_check_connection),
                                    UI.getLangString(R.string.try_again),
                                    new IListener() {
                                        @Override
                                        public void onCall(Object... args) {
                                            if (mIsDead) {
                                                return;
                                            }
                                            sendRequest(o);
                                        }
                                    }
                            );
                        } else {
                            // Any other code, including -1, shows the server-connection alert and
                            // also reports the profile and error text through sendWarning.
                            final IErrorListener o = this;
                            UI.showSystemAlert(
                                    UI.getLangString(R.string.no_connection_with_server),
                                    UI.getLangString(R.string.try_again),
                                    new IListener() {
                                        @Override
                                        public void onCall(Object... args) {
                                            if (mIsDead) {
                                                return;
                                            }
                                            sendRequest(o);
                                        }
                                    }
                            );
                            GeneralInfo.getInstance().sendWarning(new Exception("Wrong my user info :" + mMyUserInfo.toLog() + "; adds: " + tmpErrStr), false);
                        }
                    }
                };
                sendRequest(tmpOnErr);
            }

            // Private to this connection listener; the error handler and alert callbacks can call
            // it because they are nested inside it, and every retry passes the same list, result
            // handler and trailing arguments.
            private void sendRequest(IErrorListener onError) {
                if (mIsDead) {
                    return;
                }
                UserInfoManager.getInstance().loadUsersInfoOurServers(
                        tmpUsersList,
                        tmpOnOurSrvData,
                        onError,
                        null,
                        true
                );
            }
        });
    }

    /**
     * Last parsed game-info answer; locationNeedsConfirm reads it, so it is assigned before any
     * dispatch, and stopAndDestruct clears it.
     */
    private JSONObject mInfoObject;

    /**
     * Requests game info after a connection check; it is run by loadFromOurServers and re-posted
     * through mHandler by mOnGameInfoLoadErr, so it can run many times.
     */
    private Runnable mLoadGameInfo = new Runnable() {
        @Override
        public void run() {
            if (mIsDead) {
                return;
            }
            NetworkManager.getInstance().checkConnection(new IListener() {
                @Override
                public void onCall(Object... args) {
                    if (mIsDead) {
                        return;
                    }
                    GameAmfHelper.getGameInfo(mOnGameInfoLoaded, mOnGameInfoLoadErr);
                }
            });
        }
    };

    /**
     * Applies the game-info answer to shared state in a fixed order, then dispatches
     * GAME_INFO_LOADED, for partner subscribers possibly only after an SMS round trip.
     */
    private IListener mOnGameInfoLoaded = new IListener() {
        @Override
        public void onCall(Object... args) {
            if (mIsDead) {
                return;
            }
            // args[0] is taken as the JSON text of the answer.
            mInfoObject = JSONObject.fromObject(args[0].toString());
            if (mInfoObject != null) {

                // VIP time defaults to 0, so a missing or non-positive vipExpire passes 0 to
                // setVIPseconds; for example, vipExpire 3600 passes 3600. The check reads optInt
                // while the stored value is read with optLong.
                long tmpVipSeconds = 0;
                if (mInfoObject.optInt("vipExpire") > 0) {
                    tmpVipSeconds = mInfoObject.optLong("vipExpire");
                }

                // utc is in seconds and DateManager takes milliseconds: utc 1000 sets 1,000,000.
                // With no positive utc the device's current UTC time is used.
                if (mInfoObject.optLong("utc") > 0) {
                    DateManager.getInstance().setDate(mInfoObject.optLong("utc") * 1000);
                } else {
                    DateManager.getInstance().setDate(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
                }

                // The value chosen above is set here; the partner SMS path may later replace it
                // with a positive value from the server.
                GeneralInfo.getInstance().setVIPseconds(tmpVipSeconds, false);

                // location is tested as a non-empty string value and then passed as a JSON object
                // into the installed profile.
                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(mInfoObject, "location"))) {
                    UserInfoManager.getInstance().getUserInfo().updateInfo(mInfoObject.optJSONObject("location"));
                }

                UserInfo tmpUserInfo = UserInfoManager.getInstance().getUserInfo();

                // Only avatars and photos are passed to updateInfo; photos goes through
                // optSafeJsonObject, while avatars is null when absent.
                final JSONObject tmpPhotosPartForUpdateMyUserInfo = new JSONObject();
                tmpPhotosPartForUpdateMyUserInfo.put("avatars", mInfoObject.optJSONObject("avatars"));
                tmpPhotosPartForUpdateMyUserInfo.put("photos", SMJsonObject.optSafeJsonObject(mInfoObject, "photos"));
                tmpUserInfo.updateInfo(
                        tmpPhotosPartForUpdateMyUserInfo
                );

                // Gold and exchange rates are overwritten only when the answer has a positive gold
                // value or an exchangeRate array; otherwise the previous BankVars values stay.
                if (mInfoObject.optDouble("golds") > 0) {
                    BankVars.golds = mInfoObject.optDouble("golds");
                }

                if (mInfoObject.optJSONArray("exchangeRate") != null) {
                    BankVars.exchangeRateArray = mInfoObject.optJSONArray("exchangeRate");
                }

                // Partner subscribers: send any pending SMS code before dispatching the event
                if (SubscriptorHelper.isPartnerSubscritor()) {
                    // Partners 1 and 2 each keep a pending SMS code in their own processor; any
                    // other partner ID leaves the code null and goes straight to dispatch.
                    String tmpCode = null;
                    switch (Partners.getPartnerId()) {
                        case 1:
                            tmpCode = MToucheSmsProcessor.getSmsCodeFromLocale();
                            break;
                        case 2:
                            tmpCode = IndosatSmsProcessor.getSmsCodeFromLocale();
                            break;
                        default:
                            break;
                    }
                    // The SMS code is sent only with both a non-empty code and a subscriber
                    // partner ID of 0 or more.
                    final int tmpPartnerID = SubscriptorHelper.getPartnerSubscritorId();
                    if (Strings.notNullOrZeroLen(tmpCode) && tmpPartnerID > -1) {
                        Out._l("sm_sms :: AppInfoLoader :: onCall VIP from cache!! tmpCode = " + tmpCode);
                        // Dispatch waits for the server's answer; the stored code is cleared first
                        // so it isn't sent again, and a positive vipSeconds replaces the value set
                        // from vipExpire.
                        SMSManager.sendSmsCodeToServer(tmpCode, tmpPartnerID, new ITypedListener<Long>() {
                            @Override
                            public void onCall(final Long vipSeconds) {
                                if (mIsDead) {
                                    return;
                                }
                                Out._l("sm_sms :: AppInfoLoader :: onCall vip seconds = " + vipSeconds);
                                switch (Partners.getPartnerId()) {
                                    case 1:
                                        MToucheSmsProcessor.clearCodeFromLocale();
                                        break;
                                    case 2:
                                        IndosatSmsProcessor.clearCodeFromLocale();
                                        break;
                                    default:
                                        break;
                                }

                                if (vipSeconds > 0) {
                                    GeneralInfo.getInstance().setVIPseconds(vipSeconds, false);
                                }

                                dispatchEvent(
                                        GAME_INFO_LOADED,
                                        locationNeedsConfirm()
                                );
                            }
                        });
                    } else {
                        // No pending code or no partner ID: dispatch at once.
                        dispatchEvent(
                                GAME_INFO_LOADED,
                                locationNeedsConfirm()
                        );
                    }
                } else {
                    // Users without a partner subscription dispatch at once.
                    dispatchEvent(
                            GAME_INFO_LOADED,
                            locationNeedsConfirm()
                    );
                }
            }
        }
    };

    /**
     * The needConfirm flag of the game info's location object; false when the object is missing.
     */
    private boolean locationNeedsConfirm() {
        // Only called from mOnGameInfoLoaded after mInfoObject has been assigned.
        return mInfoObject.optJSONObject("location") != null && mInfoObject.optJSONObject("location").optBoolean("needConfirm");
    }

    /**
     * Game-info failure handler: after a connection check it re-posts mLoadGameInfo one second
     * later, so failures retry with no limit until a success or until stopAndDestruct removes the
     * pending post.
     */
    private IErrorListener mOnGameInfoLoadErr = new IErrorListener() {
        @Override
        public void onError(Object... args) {
            if (mIsDead) {
                return;
            }
            NetworkManager.getInstance().checkConnection(
                    new IListener() {
                        @Override
                        public void onCall(Object... args) {
                            if (mIsDead) {
                                return;
                            }
                            if (mHandler != null) {
                                mHandler.postDelayed(mLoadGameInfo, 1000);
                            }
                        }
                    }
            );
        }
    };

    /**
     * Shuts the loader down once; a second call returns at once. Removing all handler callbacks
     * cancels a pending game-info retry, and the mIsDead flag makes every callback still in flight
     * return without acting.
     */
    @Override
    public void stopAndDestruct() {
        if (mIsDead) {
            return;
        } else {
            mIsDead = true;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // mLoadGameInfo would pass these fields to getGameInfo, but once mIsDead is set it returns
        // before reading them.
        mInfoObject = null;
        mOnGameInfoLoaded = null;
        mOnGameInfoLoadErr = null;

        super.stopAndDestruct();
    }
}
