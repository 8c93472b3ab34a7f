/*
 * Groups fixed string keys in three sets. The first holds result markers and message field names.
 * The second holds log tags. The third holds parameter names for AMF requests.
 */
package p4t.smdg.core.framework.constants;

public class TAG {

    //other tags
    public final static String EXCEPTION = "EXCEPTION";
    public final static String API_CONNECTION_ERROR = "API_CONNECTION_ERROR";
    public final static String OK = "OK";
    public final static String MESSAGE = "message";
    public final static String NEED_CONFIRM = "needConfirm";
    public final static String MSGTIME = "msgTime";

    //logs tags
    public final static String TAG_ANIM = "sm_anim";
    /**
     * Every log tag starts with sm_, so one log filter on that prefix matches all of them.
     */
    public final static String TAG_VK = "sm_vk";
    public final static String TAG_SF = "sm_smartfox";
    public final static String TAG_API = "sm_api";
    public final static String TAG_AMF = "sm_amf";
    public final static String TAG_INFO = "sm_info";
    public final static String TAG_FB = "sm_fb";
    public final static String TAG_LEVEL_1 = "sm_level1";
    public final static String TAG_LEVEL_2 = "sm_level2";
    public final static String TAG_LEVEL_3 = "sm_level3";
    public final static String TAG_USER_DATA = "sm_user_data";
    public final static String TAG_USER_INFO_MGR = "sm_user_info_mgr";
    public final static String TAG_PPUSERINFO = "sm_ppuserinfo";

    //amf requests
    public final static String AMF_STATUS = "status";
    public final static String LOCATION = "location";
    /**
     * The constant names don't always match the keys sent. GENDER sends sex, and GEND is a
     * separate key, gend.
     */
    public final static String GENDER = "sex";
    public final static String ID = "id";
    public final static String COID = "coID";
    /**
     * Use the constant as it is spelled. The key it sends is selectedUserID.
     */
    public final static String SELECETED_USERID = "selectedUserID";
    public final static String UID = "uid";
    public final static String REID = "reID";
    public final static String TYPE = "type";
    public final static String CIID = "ciID";
    /**
     * USERID sends userID, while UID sends uid. These are two distinct keys, so pick the one the
     * request expects.
     */
    public final static String USERID = "userID";
    public final static String ISTAT = "isTAT";
    public final static String LAT = "lat";
    public final static String LON = "lon";
    public final static String AGE = "age";
    public final static String GEND = "gend";
    public final static String OF = "OF";
}
