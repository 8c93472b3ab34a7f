/*
 * Plain holder for a user ID, message time and message count, as returned by LocalMessages
 * queries.
 */
package p4t.smdg.core.framework.messages;

public class MessagesInfoItem {
    public String mUserID;
    public long mMsgTime = 0;
    public int mMessagesCount = 0;

    public MessagesInfoItem() {
    }
}
