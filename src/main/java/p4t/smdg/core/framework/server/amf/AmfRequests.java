/*
 * Collects server method names as string constants, grouped under comment headings by feature.
 * Most use a dotted prefix.group.method form with the prefixes proj, planb or adm. GET_PROFILES is
 * the only bare name.
 */
package p4t.smdg.core.framework.server.amf;

public class AmfRequests {

	// User
	public static final String PAYMENT_ERROR = "proj.utils.payError";
	public static final String GET_DAILY_BONUS = "proj.golds.getDailyBonus";
	public static final String CONNECT_TO_MSISDN = "proj.mobile.connectMSISDN";
	public static final String ON_SETTINGS_CHANGED = "proj.utils.onSettingsChanged";

	// Get SetVip
	public static final String GET_SET_VIP = "proj.utils.getVIP";

	// Get moderated offers
	public static final String GET_MODERATED_OFFERS = "planb.offers.getModerated";

	// Finalize Offers
	public static final String FINALIZE_OFFERS = "planb.offers.finalizeOffers";
	/**
	 * Shares its method part with FINALIZE_OFFERS but uses the proj prefix instead of planb, so
	 * the two constants name different calls.
	 */
	public static final String FINALIZE_LEADS ="proj.offers.finalizeOffers";

	// Advanced search
	public static final String DO_SEARCH = "proj.search.advanced";

	// offline messages
	public static final String GET_OFFLINE_MESSAGES = "proj.notify.getOM";
	public static final String ADD_OFFLINE_MESSAGE = "proj.notify.addOM";

	// getset
	public static final String GETSET = "proj.tests.getset";

	// stats
	public static final String SAVE_STATS = "adm.stats.addLike";

	// version ind
	public static final String GET_VERSION_IND = "proj.mobile.getVersionInd";

	// Balance
	public static final String GET_BALANCE = "proj.utils.getMyBalance";

	// Social Meeter Service Buy
	public static final String BUY_SERVICE = "proj.sm.buyService";

	// Social Meeter VIP Buy
	public static final String BUY_VIP = "proj.sm.buyVIP";

	// Social Meeter Golds Buy
	public static final String BUY_GOLDS = "proj.golds.buyGolds";
	/**
	 * Sits in the proj.golds group next to BUY_GOLDS and GET_DAILY_BONUS.
	 */
	public static final String BUY_GOLDS_OPTIONAL = "proj.golds.buyGoldsOptional";

	// Get widget info
	public static final String GET_WIDGET_INFO = "proj.widget.getStat";

	// Get Facemeter Users
	public static final String GET_FACE_METER_USERS = "proj.sm.getFaceMeterUsers";

	// Buy Kiss
	public static final String BUY_KISS = "proj.sm.buyKiss";


	// save debug trace
	public static final String SAVE_DEBUG_TRACE = "adm.utils.saveDebugTrace";

	// A.M.F. Error
	public static final String AMF_ER = "adm.utils.amfER";

	// FMS Error
	public static final String FMS_ERR_ALERT = "adm.utils.fmsER";

    // user opinion
    public static final String SEND_OPINION = "proj.utils.userResponse";
	
	// SocialMeeter Achievements
	public static final String SET_ACHIEVMENT	= "proj.sm.setAchievment";
	
	// SocialMeeter Question
	public static final String QSN_ASKED		= "proj.sm.qsnAsked";
	/**
	 * QSN_ASKED, QSN_CHECK and QUESTION_VIEWED all live in the proj.sm group despite their
	 * differing constant names.
	 */
	public static final String QSN_CHECK		= "proj.sm.qsnCheck";
	public static final String QUESTION_VIEWED	= "proj.sm.qsnViewed";

	// PP env
	public static final String GET_PROFILES = "getProfiles";
	/**
	 * Likes and views each have a set, get and delete name under proj.messages.
	 */
	public static final String SET_LIKE = "proj.messages.setLike";
	public static final String GET_LIKES = "proj.messages.getLikes";
	public static final String DELETE_LIKES = "proj.messages.delLikes";
	public static final String SET_VIEW = "proj.messages.setView";
	public static final String GET_VIEWS = "proj.messages.getViews";
	public static final String DELETE_VIEWS = "proj.messages.delViews";
	public static final String CHECK_MTP = "proj.sm.checkMTP";

}
