/*
 * Rewrites the shared key names in StartUpConstants and the method names in ServerReqests to suit
 * the platform in AuthManager.PLATFORM_PREFIX. initVars compares that prefix, ignoring case, with
 * the VK and FACEBOOK strings. Any other prefix leaves the defaults unchanged. Code that reads
 * those fields before initVars runs gets the defaults.
 */
package p4t.smdg.core.framework.constants;

import p4t.smdg.modules.auth.AuthManager;

public class PPConstants {


    public static final String VK       = "0xC00000000000000L";
    public static final String FACEBOOK = "0xE00000000000000L";
    public static final String UNKNOWN = "unknownPlatform";
    public static void initVars(){

        // The Facebook branch changes only four startup keys and the two photo-album requests.
        // USER_ID and VIEWER_ID both become user_id.
        if (AuthManager.PLATFORM_PREFIX.equalsIgnoreCase(FACEBOOK)){
            StartUpConstants.AUTH_KEY = "access_token";
            StartUpConstants.USER_ID = "user_id";
            StartUpConstants.VIEWER_ID = "user_id";
            StartUpConstants.SESSION_KEY = "session";

            ServerReqests.GET_USER_PHOTO_ALBUMS = "mMyInfo/albums";
            ServerReqests.LOAD_USER_PHOTO_ALBUM = "/photos";

        }
        else if (AuthManager.PLATFORM_PREFIX.equalsIgnoreCase(VK)){
            StartUpConstants.API_URL = "api_url";
            StartUpConstants.API_ID = "api_id";
            StartUpConstants.VIEWER_ID = "viewer_id";
            StartUpConstants.AUTH_KEY = "auth_key";
            StartUpConstants.API_SETTINGS = "api_settings";

            ServerReqests.GET_USER_BALANCE = "getUserBalance";
            ServerReqests.GET_FRIENDS = "friends.get";
            ServerReqests.GET_APP_FRIENDS = "friends.getAppUsers";
            ServerReqests.GET_PROFILES = "users.get";
            ServerReqests.SET_COUNTER = "setCounter";
            ServerReqests.GET_USER_PHOTO_ALBUMS = "photos.getAlbums";
            ServerReqests.LOAD_USER_PHOTO_ALBUM = "photos.get";
        }

    }

}
