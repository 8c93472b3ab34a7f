/*
 * Fetches user profiles for a list of user IDs, serving cached UserInfo from UserInfoManager and
 * requesting only the rest through ApiInterface. loadUsersInfoPlatform splits the IDs into cached
 * and missing, then branches on AuthManager.PLATFORM_PREFIX, and its callback hands the response
 * to tmpOnProfilesGot together with the list of cached entries. For the "0xC00000000000000L"
 * prefix that method appends the parsed profiles and finishes. For "0xE00000000000000L" it sends a
 * second picture request, and tmpOnFBPicGot finishes. The one list of cached entries is passed
 * through each step, receives the new entries, is written back to the local cache and is what
 * resultHandler gets.
 */
package p4t.smdg.core.framework.platformproxy;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.constants.ServerReqests;
import p4t.smdg.core.framework.server.api.ApiInterface;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.core.framework.utils.lang.TextUtils;
import p4t.smdg.modules.auth.AuthManager;

public class PPUserInfoInterface {

    /**
     * getting user's info from local hashmap, loading social platforms if needs
     * @param usersArray users identifiers
     */
    public static void loadUsersInfoPlatform(List<String> usersArray,
                                             final ITypedListener<List<UserInfo>> resultHandler, IErrorListener errorHandler, String fieldsToLoad, boolean forceNoCache) {
        // An empty ID list returns at once without calling either handler.
        if (usersArray.size() > 0) {
            final List<String> tmpUsersToLoad = new ArrayList<String>(usersArray.size());
            final List<UserInfo> tmpUsersInfoArray = new ArrayList<UserInfo>(usersArray.size());
            UserInfo tmpUserInfo;
            for (String tmpUserID : usersArray) {
                tmpUserInfo = UserInfoManager.getInstance().getLocalUserInfo(tmpUserID);
                // With forceNoCache every ID is refetched and the cached list stays empty, so the
                // result holds only freshly loaded profiles.
                if (tmpUserInfo == null || forceNoCache) {
                    tmpUsersToLoad.add(tmpUserID);
                } else {
                    tmpUsersInfoArray.add(tmpUserInfo);
                }
            }
            // When every ID was cached, no request is made and resultHandler is called
            // synchronously, before this method returns.
            if (tmpUsersToLoad.size() < 1) {
                resultHandler.onCall(tmpUsersInfoArray);
                return;
            }

            final List<UserInfo> _tmpUsersInfoArray = tmpUsersInfoArray;
            IListener callbackListener = new IListener() {
                @Override
                public void onCall(Object... args) {
                    // Only args[0] is used, and tmpOnProfilesGot casts it to a JSONArray.
                    tmpOnProfilesGot(args[0], resultHandler, errorHandler, _tmpUsersInfoArray);
                }
            };

            // A prefix matching neither case sends no request and calls neither handler.
            switch (AuthManager.PLATFORM_PREFIX) {
                // fieldsToLoad must be non-null because trim() is called on it; a blank value is
                // replaced by the default field list.
                case "0xC00000000000000L":
                    /** if VK just get info and make callback */
                    if (fieldsToLoad.trim().length() == 0)
                        fieldsToLoad = "photo_medium,photo,photo_big,sex,bdate,city,country,rate,photo_rec,nickname,last_name";
                    List<PPObject> list = new ArrayList<>(2);
                    PPObject pp_param1 = new PPObject();
                    pp_param1.pn = "uids";
                    pp_param1.pv = TextUtils.splitArrayToString(tmpUsersToLoad, ",");
                    PPObject pp_param2 = new PPObject();
                    pp_param2.pn = "fields";
                    pp_param2.pv = fieldsToLoad;
                    list.add(pp_param1);
                    list.add(pp_param2);

                    ApiInterface.getInstance().sendRequest(ServerReqests.GET_PROFILES, list
                            , callbackListener, errorHandler);
                    break;

                case "0xE00000000000000L":
                    /**
                     * if facebook should first of all get info and then load photo
                     * */
                    if (fieldsToLoad.trim().length() == 0)
                        fieldsToLoad = "id,first_name,last_name,picture,birthday,gender,location,locale,email";
                    String queryRequest = new StringBuilder().append("SELECT ").append(fieldsToLoad)
                            .append(" FROM user WHERE uid IN (").append(TextUtils.splitArrayToString(tmpUsersToLoad
                                    , ",").replace(",", "").trim()).append(")").toString();

                    List<PPObject> list1 = new ArrayList<>(1);
                    PPObject pp_param11 = new PPObject();
                    pp_param11.pn = "fields";
                    pp_param11.pv = fieldsToLoad;
                    list1.add(pp_param11);
                    // Only the first missing ID is used, as the request name, and only the fields
                    // parameter is sent with it.
                    ApiInterface.getInstance().sendRequest(tmpUsersToLoad.get(0), list1, callbackListener, errorHandler);
                    break;
            }
        }
    }

    /**
     * Handles the profile response; resultObj is expected to be a JSONArray, and any other type
     * ends in the catch block. tmpUsersInfoArray arrives holding the cached profiles and is
     * extended in place.
     */
    public static void tmpOnProfilesGot(Object resultObj, ITypedListener<List<UserInfo>> resultHandler, IErrorListener errorHandler,
                                        List<UserInfo> tmpUsersInfoArray) {
        try {
            // tmpFlag stays true only when resultObj is null or the prefix matches no case; then
            // the cached profiles are delivered if there are any, otherwise errorHandler.onError()
            // is called.
            boolean tmpFlag = true;
            if (resultObj != null) {
                JSONArray tmpJsonArray = (JSONArray) resultObj;
                switch (AuthManager.PLATFORM_PREFIX) {
                    case "0xE00000000000000L":
                        // Only the first array element becomes a UserInfo, and its mUserID names
                        // the picture request below.
                        final UserInfo tmpUserInfo = new UserInfo(tmpJsonArray.get(0));
                        // Cleared because completion now happens in tmpOnFBPicGot, not in this
                        // method.
                        tmpFlag = false;
                        final List<UserInfo> _tmpUsersInfoArray = tmpUsersInfoArray;
                        final UserInfo _tmpUserInfo = tmpUserInfo;

                        IListener callbackListener = new IListener() {
                            @Override
                            public void onCall(Object... args) {
                                tmpOnFBPicGot(_tmpUserInfo, args[0], resultHandler, errorHandler, _tmpUsersInfoArray);
                            }
                        };

                        List<PPObject> list = new ArrayList<>(2);
                        PPObject pp_param1 = new PPObject();
                        pp_param1.pn = "type";
                        pp_param1.pv = "large";
                        list.add(pp_param1);
                        PPObject pp_param2 = new PPObject();
                        // With type=large and redirect=false, tmpOnFBPicGot reads the picture URL
                        // from the response's data object.
                        pp_param2.pn = "redirect";
                        pp_param2.pv = "false";
                        list.add(pp_param2);
                        ApiInterface.getInstance().sendRequest(tmpUserInfo.mUserID + "/picture", list, callbackListener, errorHandler);
                        break;
                    case "0xC00000000000000L":
                        for (Object anTmpJsonArray : tmpJsonArray) {
                            UserInfo tmpUserInfo2 = new UserInfo(anTmpJsonArray);
                            tmpUsersInfoArray.add(tmpUserInfo2);
                        }
                        tmpFlag = false;
                        // The whole list, cached entries included, is written back to the local
                        // cache before the result is delivered.
                        UserInfoManager.getInstance().setLocalUsersInfo(tmpUsersInfoArray);
                        resultHandler.onCall(tmpUsersInfoArray);
                        break;
                }
            }
            if (tmpFlag) {
                if (tmpUsersInfoArray.size() > 0) {
                    resultHandler.onCall(tmpUsersInfoArray);
                } else if (errorHandler != null)
                    errorHandler.onError();
            }
        } catch (Exception e) {
            Out.err(e);
            // Any exception, including a ClassCastException from the cast above or one thrown
            // inside resultHandler, is reported as a JSON string with the exception message under
            // "EXCEPTION".
            JSONObject tmpJsonObject = new JSONObject();
            tmpJsonObject.put("EXCEPTION", e.getMessage());
            errorHandler.onError(tmpJsonObject.toString());
        }
    }

    /**
     * Finishes the two-request path: it reads the picture URL, adds the profile to the list and
     * delivers the list. It has no try/catch, so a malformed resultObj throws to the calling
     * listener.
     */
    public static void tmpOnFBPicGot(UserInfo userInfo, Object resultObj, ITypedListener<List<UserInfo>> resultHandler, IErrorListener errorHandler,
                                     List<UserInfo> tmpUsersInfoArray) {
        // The first element of the response array is re-parsed from its string form into a
        // JSONObject.
        JSONObject infoObj = JSONObject.fromObject(((JSONArray) resultObj).get(0).toString());

        if (SMJsonObject.optSafeJsonObject(infoObj, "data") != null) {
            JSONObject tmpPicObj = SMJsonObject.optSafeJsonObject(infoObj, "data");
            // One URL is reused for all four photo sizes; with no data object or an empty url, the
            // photo fields keep their current values.
            if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(tmpPicObj, "url"))) {
                String tmpURL = SMJsonObject.optSafeString(tmpPicObj, "url");
                userInfo.mPhoto_url_small = tmpURL;
                userInfo.mPhoto_url_big = tmpURL;
                userInfo.mPhoto_url_huge = tmpURL;
                userInfo.mPhoto_url_medium = tmpURL;
            }
        }
        tmpUsersInfoArray.add(userInfo);

        UserInfoManager.getInstance().setLocalUsersInfo(tmpUsersInfoArray);
        resultHandler.onCall(tmpUsersInfoArray);
    }
}
