/*
 * Holds server method names as non-final static strings. PPConstants.initVars replaces several of
 * them with platform names, so a value read before that call is the default.
 */
package p4t.smdg.core.framework.constants;

public class ServerReqests {

	public static String GET_USER_BALANCE 	 = "Billing.getUserBalance";
    public static String GET_FRIENDS 		 = "User.getFriends";
    public static String GET_PROFILES 		 = "User.getProfiles";
    public static String GET_APP_FRIENDS 	 = "User.getAppFriends";
    public static String IS_APP_USER 		 = "anketa.isAppUser";
    public static String GET_FROM_SEARCH 	 = "User.getFromSearch";
    public static String SEND_GIFT 			 = "User.sendGift";
    public static String ABOUT_WIDGET		 = "User.isAppWidgetUser";
    public static String INSTALL_WIDGET		 = "setAppWidget";

    /**
     * These two defaults are replaced for both Facebook and VK. Other entries, such as
     * GET_APP_REQUESTS, keep their values on every platform.
     */
    public static String GET_USER_PHOTO_ALBUMS = "UsephotoExternal.albums";
    public static String LOAD_USER_PHOTO_ALBUM = "UsephotoExternal.album";
    
    public static String SEND_MESSAGE = "contacts.sendMessage";
    public static String GET_CONTACT_LIST = "contacts.getContactList";
    
    public static String SET_COUNTER = "setCounter";

    public static String OFFERS_GET_LEADS_ACTIVE = "leads.getActive";

    public static String GET_APP_REQUESTS = "mMyInfo/apprequests";
}
