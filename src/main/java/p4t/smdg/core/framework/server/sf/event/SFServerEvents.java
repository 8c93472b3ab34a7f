/*
 * Constant names of server events. Dispatchers look up listeners by exact string, so a listener
 * and a dispatch must use the same constant.
 */
package p4t.smdg.core.framework.server.sf.event;

public class SFServerEvents {

    public static final String MESSAGE = "msg";
    public static final String USER_LEFT_ROOM = "userLeftRoom";
    public static final String POPUP = "popUpEvent";
    public static final String PAY_COMPLETED = "payCompleted";
    public static final String OFFER_COMPLETED = "offerCompleted";
    public static final String DUMP_DEBUG_INFO = "dumpDebugInfo";
    public static final String FACE_GALLERY_ADD_GEM = "addToFG";

}
