/*
 * Holds the send and fetch message method names under proj.messages.
 */
package p4t.smdg.core.framework.server.amf;

public class HistoryServerRequests {
	public static final String SEND_MSG = "proj.messages.sendMsg";
	public static final String GET_MSG = "proj.messages.getMsg";
}
