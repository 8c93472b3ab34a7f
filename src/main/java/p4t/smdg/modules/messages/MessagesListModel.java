package p4t.smdg.modules.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.core.framework.messages.MessagesInfoItem;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.ArgsUtil;
import p4t.smdg.modules.communicator.chat.ChatManager;
import p4t.smdg.modules.profile.ProfileManager;
import p4t.smdg.modules.user_space.UserSpaceManager;

/**
 * Model of the messages screen. Contacts are the local contacts plus the users with unread
 * messages, newest last message first; the support account has its own plank instead of a row.
 * Profiles are loaded a page at a time, when the list-end loader is shown.
 */
public class MessagesListModel extends EventDispatcher implements ICanBeDisplayed, IDestructible
{
    private static final int PAGE_SIZE = 20;

    private MessagesListUI mMessagesListUI = null;

    /**
     * Contact IDs, newest last message first.
     */
    private ArrayList<String> mContactIDs = new ArrayList<String>();
    private Map<String, Long> mContactTimes = new HashMap<String, Long>();
    private Map<String, Integer> mNewMsgCounts = new HashMap<String, Integer>();
    private Map<String, UserInfo> mUsersInfo = new HashMap<String, UserInfo>();
    /**
     * IDs whose profile was asked for, loaded or not. Only the others count as "more to load".
     */
    private Set<String> mRequestedIDs = new HashSet<String>();
    /**
     * Kept between renders, so it asks for the next page once; a new one is made after each page.
     */
    private MessagesListItem mLoaderItem = new MessagesListItem();
    private String mFirstShownID = null;
    /**
     * Profile requests not answered yet; each answer renders the list.
     */
    private int mLoadsInFlight = 0;

    private IEventsListener mOnMessagesChanged = new IEventsListener()
    {
        @Override
        public void invoke(Object... obj)
        {
            if(!mIsDead)
            {
                readContacts();
            }
        }
    };

    public MessagesListModel()
    {
        mMessagesListUI = new MessagesListUI();
        // Registered before the UI reaches the stage, so UI_ADDED is not missed.
        addEvents();
    }

    @Override
    public ObjectUI getUI()
    {
        return mMessagesListUI;
    }

    private void addEvents()
    {
        if(!mIsDead)
        {
            mMessagesListUI.addEvent(MessagesListUI.UI_ADDED, new IEventsListener()
            {
                @Override
                public void invoke(Object... obj)
                {
                    if(!mIsDead)
                    {
                        onUIAdded();
                    }
                }
            });

            mMessagesListUI.addEvent("START_GAME_CLICKED", new IEventsListener()
            {
                @Override
                public void invoke(Object... obj)
                {
                    if(!mIsDead)
                    {
                        UserSpaceManager.getManager().showGameView();
                    }
                }
            });

            mMessagesListUI.addEvent(MessagesListUI.SHOW_CHAT_CLICK, new IEventsListener()
            {
                @Override
                public void invoke(Object... obj)
                {
                    if(!mIsDead && ArgsUtil.checkFirstElement(obj))
                    {
                        ChatManager.showChat((String) obj[0], MessagesListModel.class);
                    }
                }
            });

            mMessagesListUI.addEvent(MessagesListUI.SHOW_PROFILE_CLICK, new IEventsListener()
            {
                @Override
                public void invoke(Object... obj)
                {
                    if(!mIsDead && ArgsUtil.checkFirstElement(obj))
                    {
                        ProfileManager.showProfile((String) obj[0]);
                    }
                }
            });

            mMessagesListUI.addEvent(MessagesAdapter.NEED_LOAD_NEXT, new IEventsListener()
            {
                @Override
                public void invoke(Object... obj)
                {
                    if(!mIsDead)
                    {
                        // Sent from the adapter's getView; posted so the list is not changed while
                        // it is being laid out.
                        mMessagesListUI.getView().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadNextPage();
                            }
                        });
                    }
                }
            });
        }
    }

    private void onUIAdded()
    {
        if(!mIsDead)
        {
            ArrayList<MessagesListItem> tmpItems = new ArrayList<MessagesListItem>();
            tmpItems.add(new MessagesListItem(MsgItemsTypes.LOADING_BLANK));
            mMessagesListUI.setData(tmpItems);

            MessageManager.getInstance().addEvent(MessageManager.MSGMGR_MESSAGE_ADDED, mOnMessagesChanged);
            MessageManager.getInstance().addEvent(MessageManager.MSGMGR_MESSAGE_REMOVED, mOnMessagesChanged);
            MessageManager.getInstance().addEvent(MessageManager.MSGMGR_MESSAGES_LOADED, mOnMessagesChanged);

            readContacts();
        }
    }

    private void readContacts()
    {
        if(!mIsDead)
        {
            MessageManager.getInstance().readLocalContacts(new ITypedListener<Map<String, Long>>()
            {
                @Override
                public void onCall(Map<String, Long> pContacts)
                {
                    if(!mIsDead)
                    {
                        // A copy: the map may be the message store's own cache.
                        final Map<String, Long> tmpTimes = new HashMap<String, Long>(pContacts);

                        MessageManager.getInstance().readUsersWithMessages(new ITypedListener<ArrayList<MessagesInfoItem>>()
                        {
                            @Override
                            public void onCall(ArrayList<MessagesInfoItem> pUsersWithMessages)
                            {
                                if(!mIsDead)
                                {
                                    onContactsRead(tmpTimes, pUsersWithMessages);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void onContactsRead(Map<String, Long> pTimes, List<MessagesInfoItem> pUsersWithMessages)
    {
        if(!mIsDead)
        {
            mNewMsgCounts.clear();
            for(MessagesInfoItem tmpInfoItem : pUsersWithMessages)
            {
                mNewMsgCounts.put(tmpInfoItem.mUserID, tmpInfoItem.mMessagesCount);

                Long tmpTime = pTimes.get(tmpInfoItem.mUserID);
                if(tmpTime == null || tmpInfoItem.mMsgTime > tmpTime)
                {
                    pTimes.put(tmpInfoItem.mUserID, tmpInfoItem.mMsgTime);
                }
            }

            String tmpSupportID = SupportHelper.getSupportUserId();
            mMessagesListUI.changeSupportMsgCounter(getNewMsgCount(tmpSupportID));
            pTimes.remove(tmpSupportID);

            mContactTimes = pTimes;
            mContactIDs = new ArrayList<String>(pTimes.keySet());
            Collections.sort(mContactIDs, new Comparator<String>()
            {
                @Override
                public int compare(String lhs, String rhs)
                {
                    return Long.compare(mContactTimes.get(rhs), mContactTimes.get(lhs));
                }
            });

            // Contacts not asked for yet that now sort above the last asked-for one: new
            // conversations, or old ones that just got a message.
            int tmpLastRequested = -1;
            for(int i = 0; i < mContactIDs.size(); i++)
            {
                if(mRequestedIDs.contains(mContactIDs.get(i)))
                {
                    tmpLastRequested = i;
                }
            }

            ArrayList<String> tmpToLoad = new ArrayList<String>();
            for(int i = 0; i < tmpLastRequested; i++)
            {
                if(!mRequestedIDs.contains(mContactIDs.get(i)))
                {
                    tmpToLoad.add(mContactIDs.get(i));
                }
            }

            if(mRequestedIDs.isEmpty())
            {
                loadNextPage();
            }
            else if(tmpToLoad.size() > 0)
            {
                loadUsers(tmpToLoad, false);
            }
            else if(mLoadsInFlight == 0)
            {
                showRows();
            }
        }
    }

    private void loadNextPage()
    {
        if(!mIsDead)
        {
            ArrayList<String> tmpPage = new ArrayList<String>();
            for(String tmpUserID : mContactIDs)
            {
                if(tmpPage.size() < PAGE_SIZE && !mRequestedIDs.contains(tmpUserID))
                {
                    tmpPage.add(tmpUserID);
                }
            }

            if(tmpPage.size() > 0)
            {
                loadUsers(tmpPage, true);
            }
            else
            {
                showRows();
            }
        }
    }

    /**
     * Users whose profile cannot be loaded are left out of the list.
     */
    private void loadUsers(List<String> pUsersIDs, final boolean pIsNextPage)
    {
        if(!mIsDead)
        {
            mRequestedIDs.addAll(pUsersIDs);
            mLoadsInFlight++;

            UserInfoManager.getInstance().loadUsersInfoOurServers(pUsersIDs, new ITypedListener<List<UserInfo>>()
            {
                @Override
                public void onCall(List<UserInfo> pUsersInfo)
                {
                    if(!mIsDead)
                    {
                        for(UserInfo tmpUserInfo : pUsersInfo)
                        {
                            mUsersInfo.put(tmpUserInfo.mUserID, tmpUserInfo);
                        }

                        onUsersLoaded(pIsNextPage);
                    }
                }
            }, new IErrorListener()
            {
                @Override
                public void onError(Object... args)
                {
                    if(!mIsDead)
                    {
                        Out._l("sm_msg :: MessagesListModel :: users info not loaded");
                        onUsersLoaded(pIsNextPage);
                    }
                }
            });
        }
    }

    private void onUsersLoaded(boolean pIsNextPage)
    {
        if(!mIsDead)
        {
            mLoadsInFlight--;

            if(pIsNextPage)
            {
                mLoaderItem = new MessagesListItem();
            }

            showRows();
        }
    }

    private void showRows()
    {
        if(!mIsDead)
        {
            ArrayList<MessagesListItem> tmpItems = new ArrayList<MessagesListItem>();
            boolean tmpHasMore = false;
            int tmpAddedToTop = 0;

            for(String tmpUserID : mContactIDs)
            {
                UserInfo tmpUserInfo = mUsersInfo.get(tmpUserID);
                if(tmpUserInfo != null)
                {
                    // Rows now above the one shown first last time were added at the top.
                    if(tmpUserID.equals(mFirstShownID))
                    {
                        tmpAddedToTop = tmpItems.size();
                    }

                    MessagesListItem tmpItem = new MessagesListItem(tmpUserInfo, getNewMsgCount(tmpUserID));
                    tmpItem.mLastMsgTime = mContactTimes.get(tmpUserID);
                    tmpItems.add(tmpItem);
                }
                else if(!mRequestedIDs.contains(tmpUserID))
                {
                    tmpHasMore = true;
                }
            }

            mFirstShownID = tmpItems.size() > 0 ? tmpItems.get(0).mUserInfo.mUserID : null;

            if(tmpHasMore)
            {
                tmpItems.add(mLoaderItem);
            }
            else if(tmpItems.size() == 0)
            {
                tmpItems.add(new MessagesListItem(MsgItemsTypes.NO_CONTACTS));
            }

            mMessagesListUI.setData(tmpItems, tmpAddedToTop);
        }
    }

    private int getNewMsgCount(String pUserID)
    {
        Integer tmpCount = mNewMsgCounts.get(pUserID);
        return tmpCount == null ? 0 : tmpCount;
    }

    @Override
    public void stopAndDestruct()
    {
        if(!mIsDead)
        {
            // Set first, so profile and storage answers still in flight do nothing.
            mIsDead = true;

            MessageManager.getInstance().removeEvent(MessageManager.MSGMGR_MESSAGE_ADDED, mOnMessagesChanged);
            MessageManager.getInstance().removeEvent(MessageManager.MSGMGR_MESSAGE_REMOVED, mOnMessagesChanged);
            MessageManager.getInstance().removeEvent(MessageManager.MSGMGR_MESSAGES_LOADED, mOnMessagesChanged);
            mOnMessagesChanged = null;

            if(mMessagesListUI != null)
            {
                mMessagesListUI.removeEvent(MessagesListUI.UI_ADDED);
                mMessagesListUI.removeEvent("START_GAME_CLICKED");
                mMessagesListUI.removeEvent(MessagesListUI.SHOW_CHAT_CLICK);
                mMessagesListUI.removeEvent(MessagesListUI.SHOW_PROFILE_CLICK);
                mMessagesListUI.removeEvent(MessagesAdapter.NEED_LOAD_NEXT);
                mMessagesListUI.stopAndDestruct();
                mMessagesListUI = null;
            }

            mContactIDs.clear();
            mContactTimes.clear();
            mNewMsgCounts.clear();
            mUsersInfo.clear();
            mRequestedIDs.clear();

            super.stopAndDestruct();
        }
    }
}
