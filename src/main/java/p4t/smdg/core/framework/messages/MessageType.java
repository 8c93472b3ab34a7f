package p4t.smdg.core.framework.messages;

/**
 * The int codes are compared against MessageObject.mType. INSTANT_MESSAGE, QUESTION and
 * QUESTION_ANSWER are the types that get translated. The String constants below are a separate set
 * and never equal an mType.
 */
public class MessageType {
    /// <summary>
    /// TEXT message type
    /// </summary>
    public final static int INSTANT_MESSAGE = 2;

    /// <summary>
    /// Profile view
    /// </summary>
    public final static int PROFILE_VIEW = 3;

    /// <summary>
    /// Lets fire Message Type
    /// </summary>
    public final static int FIRE = 13;

    public final static int SWEET_MATCH_COUPLE = 12;

    /// <summary>
    /// Same as INSTANT_MESSAGE
    /// </summary>
    public final static int QUESTION = 22;

    /// <summary>
    /// Same as INSTANT_MESSAGE
    /// </summary>
    public final static int QUESTION_ANSWER = 23;

    public final static int MATCH_FROM_LIKE = 24;

    /// <summary>
    /// Payment messages from server
    /// </summary>
    public final static int PAYMENT_MSG = 25;

    /**
     * Codes must stay unique, and they are not listed in numeric order, so check every value
     * before adding one.
     */
    public final static int LIKE_YOU = 8 /* number of message */;

    /// <summary>
    /// AirKiss
    /// </summary>

    public final static int AIR_KISS = 14 /* number of message */;

    /// <summary>
    /// Air VIP ask (air kiss for VIP user) and first try to ask for VIP.
    /// </summary>
    public final static int VIP_ASK = 15;

    /// <summary>
    /// Second and futher tries to ask for VIP.
    /// </summary>
    public final static int VIP_ASK_2 = 16;

    public final static int NOT_VIP_USER = 17;

    public final static int VIP_GIFT = 18;

    /// <summary>
    /// Approve of fake-like answer is sent by sender (client) back to receiver.
    /// </summary>

    public final static int FM_LIKE_ANSWER = 19;

    /// <summary>
    /// Juste send LikeYouTextChat
    /// </summary>
    public final static String LIKE_YOU_TEXT_CHAT = "t";

    /// <summary>
    /// Juste send LeatsFire
    /// </summary>
    public final static String LETS_FIRE = "f";

    /// <summary>
    /// Juste send LikeYouTooTextChat
    /// </summary>

    public final static String LIKE_YOU_TOO = "lt";

    /// <summary>
    /// Juste send LetsFireTooTextChat
    /// </summary>

    public final static String LETS_FIRE_TOO = "ft";

    /// <summary>
    /// Send LikeOnGame
    /// </summary>
    public final static String LIKE_YOU_SP_GAME = "g";


}
