/*
 * Holds the key names for startup parameters as non-final statics. PPConstants.initVars renames
 * several of them per platform, so read them after that call.
 */
package p4t.smdg.core.framework.constants;

public class StartUpConstants {

    public static String SESSION_KEY = "sessionKey";
    public static String API_URL = "apiUrl";
    public static String API_ID = "apiId";
    public static String USER_ID = "userId";
    public static String VIEWER_ID = "viewerId";
    public static String IS_APP_USER = "isAppUser";
    public static String AUTH_KEY = "authKey";
    public static String LANGUAGE = "lang";
    public static String API_SETTINGS = "apiSettings";
    public static String AUTH_ID = "auth_id";
    public static String HAS_NOTIFICATIONS = "hasNotifications";
}
