/*
 * Holds fixed server method names, mostly in the proj.sm group, with one city search under
 * proj.geo.
 */
package p4t.smdg.core.framework.constants;

public class SweetMatchRequests {

    public static final String GET_FAST_MEET_INFO = "proj.sm.getFastMeetInfo";
    public static final String GET_GAME_INFO = "proj.sm.getGameInfo";
    public static final String ADD_TO_FAVORITES = "proj.sm.addToFavorites";
    /**
     * The constant is named GET_STATUS_INFO, but the method it names is getMyStatus.
     */
    public static final String GET_STATUS_INFO = "proj.sm.getMyStatus";
    public static final String SAVE_STATUS = "proj.sm.saveStatus";
    public static final String BUY_STATUS = "proj.sm.buyStatus";
    public static final String GET_STATUSES = "proj.sm.getStatuses";
    public static final String INVITE_TO_GAME = "proj.sm.invite";
    public static final String SEARCH_CITY = "proj.geo.searchCity";
    /**
     * The top list here is a proj.sm method. The pair methods in Top100ServerRequests are
     * separate.
     */
    public static final String GET_TOP100 = "proj.sm.getTop";

}
