/*
 * Serializable holder for one message. Its fields are set by MessageManager and read by its
 * logging toString.
 */
package p4t.smdg.core.framework.messages;

import java.io.Serializable;

public class MessageObject implements Serializable {
    public String mUserID;
    /**
     * In milliseconds, as set by the offline loader and by the history path.
     */
    public long mMsgTime = 0;
    public String mMessage;
    public String mTranslatedMessage;
    /**
     * Holds a MessageType value; the default 1 matches none of the named constants.
     */
    public int mType = 1;
    public String mLang;

    public MessageObject() {
    }

    /**
     * Leaves out mLang.
     */
    public String toString() {
        StringBuilder tmpBuilder = new StringBuilder();
        tmpBuilder.append("mUserId=").append(mUserID).append(",");
        tmpBuilder.append("mMsgTime=").append(mMsgTime).append(",");
        tmpBuilder.append("mMessage=").append(mMessage).append(",");
        tmpBuilder.append("mTranslatedMessage=").append(mTranslatedMessage).append(",");
        tmpBuilder.append("mType=").append(mType);
        String tmpResult = tmpBuilder.toString();
        tmpBuilder.setLength(0);
        return tmpResult;
    }

}
