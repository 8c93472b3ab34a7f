/*
 * Mutable model for one row of the contacts list: mType tells MessagesAdapter which layout to
 * draw, contact rows carry the user and unread count, and mFirstShow is cleared by the adapter
 * after the row's first draw.
 */
package p4t.smdg.modules.messages;

import p4t.smdg.core.framework.userinfo.UserInfo;

public class MessagesListItem
{
    public MsgItemsTypes mType;
    public UserInfo mUserInfo = null;
    public int mMessagesCount = 0;
    public boolean mFirstShow = true;
    public long mLastMsgTime = 0;

    /**
     * With no arguments the item is the loading row at the list end, which triggers NEED_LOAD_NEXT
     * when first drawn.
     */
    public MessagesListItem()
    {
        mType = MsgItemsTypes.LOADING_AT_LIST_END;
    }

    public MessagesListItem(UserInfo userInfo, int messagesCount)
    {
        mType = MsgItemsTypes.CONTACT;
        mMessagesCount = messagesCount;
        mUserInfo = userInfo;
    }

    public MessagesListItem(MsgItemsTypes type)
    {
        mType = type;
    }
}
