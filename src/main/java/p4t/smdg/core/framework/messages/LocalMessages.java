/*
 * Keeps each user's chat messages in memory as a map from user ID to an ordered list, stores that
 * map in local storage as one serialized string, and keeps a second map from user ID to that
 * user's newest message time. Calls that add messages first make sure the map is loaded, through
 * readLocalMessages when it is still null, and then do their work inside a listener. After
 * storing, they dispatch MESSAGE_ADDED with the affected user IDs, or MESSAGE_REMOVED. Access to
 * the message map is mostly guarded by mLock, and the two add methods also synchronize on the
 * instance. Most methods check mIsDead, so after stopAndDestruct they leave stored state alone,
 * and getInstance then builds a fresh instance.
 */
package p4t.smdg.core.framework.messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.droid.utils.SerializeHelper;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.LocalDataManager;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.utils.Strings;

/**
 * A single shared instance reached through getInstance; listeners register on it as an
 * EventDispatcher for the three event names below.
 */
public class LocalMessages extends EventDispatcher implements IDestructible
{
  /**
   * Writes pass this name first and MESSAGES_ARRAY last, while readString passes MESSAGES_ARRAY
   * first and this name second; keep both sides in step when changing either one.
   */
  private static final String LOCAL_CONTACTS = "localContacts";
  private static final String MESSAGES_ARRAY = "MESSAGES_ARRAY";
  
  /**
   * Set to null again by stopAndDestruct, so the next getInstance call starts with empty caches.
   */
  private static LocalMessages mInstance = null;
  protected static final String MESSAGE_ADDED = "MESSAGE_ADDED";
  protected static final String MESSAGE_REMOVED = "MESSAGE_REMOVED";
  protected static final String MESSAGES_LOADED = "MESSAGES_LOADED";
  
  /**
   * Null means the stored map has not been loaded yet. Each list keeps insertion order, and the
   * info methods treat its last element as the newest message.
   */
  private Map<String, ArrayList<MessageObject>> mMessages = null;
  private final Object mLock = new Object();
  /**
   * User ID to latest message time. It is filled on the first saveToLocalContacts call and stays
   * null until then.
   */
  private Map<String, Long> mLocalContacts = null;

  protected static LocalMessages getInstance()
  {
    if (mInstance == null)
    {
      mInstance = new LocalMessages();
    }

    return mInstance;
  }
  
  private LocalMessages()
  {
    
  }
  
  /**
   * Unlike addMultipleMessages, this adds the message without checking isMsgForChat.
   */
  protected synchronized void addMessage(final MessageObject message) 
  {
    if (! mIsDead)
    {
      // The work runs as a listener so that it can run at once or after the stored map has been
      // read, whichever is needed.
      IListener tmpOnLocalMsgsReady = new IListener()
      {
        @Override
        public void onCall(Object... args)
        {
          if (! mIsDead)
          {
            try
            {
              List<String> tmpUsersIDs = new ArrayList<String>();
              
              synchronized (mLock)
              {
                if (mMessages == null)
                {
                  mMessages = new HashMap<String, ArrayList<MessageObject>>();
                }
                
                if (mMessages.get(message.mUserID) == null)
                {
                  mMessages.put(message.mUserID, new ArrayList<MessageObject>());
                }
                
                mMessages.get(message.mUserID).add(message);
                
                // The whole map is serialized again on every add, so the cost of a write grows
                // with the total message history.
                LocalDataManager.writeString(LOCAL_CONTACTS, SerializeHelper.toString(mMessages), MESSAGES_ARRAY);
              }
              
              // Runs outside mLock. Its own listener only updates the contact time when msgTime is
              // newer.
              saveToLocalContacts(message.mUserID, message.mMsgTime, true);
              
              tmpUsersIDs.add(message.mUserID);
              
              dispatchEvent(MESSAGE_ADDED, tmpUsersIDs);
            }
            catch (Exception e)
            {
              GeneralInfo.getInstance().sendWarning(e, true);
            }
          }
        };
      };
      
      // If the map is still null, it is loaded first. The listener then creates an empty map only
      // when storage held nothing.
      if (mMessages == null)
      {
        readLocalMessages(tmpOnLocalMsgsReady);
      }
      else
      {
        tmpOnLocalMsgsReady.onCall();
      }
    }
  }
  
  /**
   * Returns the removed list, or null if nothing was stored for userID or the map is not loaded.
   */
  protected ArrayList<MessageObject> removeMessages(String userID)
  {
    ArrayList<MessageObject> tmpArray = null;
    
    if (! mIsDead && mMessages != null)
    {
      synchronized (mLock)
      {
        tmpArray = mMessages.remove(userID);
              
        if (tmpArray != null)
        {
          try
          {
            LocalDataManager.writeString(LOCAL_CONTACTS, SerializeHelper.toString(mMessages), MESSAGES_ARRAY);
          }
          catch (IOException e)
          {
            Out.err(e);
          }
        }
      }
      
      // This event is sent even when userID had no entry and nothing was written.
      dispatchEvent(MESSAGE_REMOVED);
    }
    
    return tmpArray;
  }
  
  /**
   * Returns the live stored list, not a copy, so changes the caller makes to it change the cache.
   */
  protected ArrayList<MessageObject> readMessages(String userID)
  {
    return ! mIsDead && mMessages != null ? mMessages.get(userID) : null;
  }
  
  /**
   * Only messages whose type passes isMsgForChat are kept. The map is written once for the whole
   * batch, and the user ID list sent with the event has no duplicates.
   */
  protected synchronized void addMultipleMessages(final List<MessageObject> messagesArray)
  {
    if (! mIsDead)
    {
      IListener tmpOnLocalMsgsReady = new IListener()
      {
        @Override
        public void onCall(Object... args)
        {
          if (! mIsDead)
          {
            List<String> tmpUsersIDs = new ArrayList<String>();          
            
            synchronized (mLock)
            {
              if (mMessages == null)
              {
                mMessages = new HashMap<String, ArrayList<MessageObject>>();
              }
              
              for (int i = 0; i < messagesArray.size(); i++)
              {
                MessageObject tmpMessage = messagesArray.get(i);
                
                if (isMsgForChat(tmpMessage.mType))
                {
                  if (mMessages.get(tmpMessage.mUserID) == null)
                  {
                    mMessages.put(tmpMessage.mUserID, new ArrayList<MessageObject>());
                  }
                  
                  // Example: a batch with two messages from user A and one from user B dispatches
                  // [A, B].
                  if (! tmpUsersIDs.contains(tmpMessage.mUserID))
                  {
                    tmpUsersIDs.add(tmpMessage.mUserID);
                  }
                  
                  mMessages.get(tmpMessage.mUserID).add(tmpMessage);
                  
                  // Every chat message passes needSave as true, so each user's contact time in the
                  // batch is written.
                  saveToLocalContacts(tmpMessage.mUserID, tmpMessage.mMsgTime, true);
                }
              }          
              
              try
              {
                LocalDataManager.writeString(LOCAL_CONTACTS, SerializeHelper.toString(mMessages), MESSAGES_ARRAY);
              }
              catch (Exception e)
              {
                GeneralInfo.getInstance().sendWarning(e, true);
              }
              
              // Empties the caller's list once its messages are stored, so the caller must not
              // reuse it expecting the original contents.
              messagesArray.clear();
            }
            
            dispatchEvent(MESSAGE_ADDED, tmpUsersIDs);
          }
        };
      };
      
      if (mMessages == null)
      {
        readLocalMessages(tmpOnLocalMsgsReady);
      }
      else
      {
        tmpOnLocalMsgsReady.onCall();
      }
    }
  }
  
  /**
   * If the stored string is null or empty, or cannot be deserialized, mMessages stays null. The
   * listener is still called in every case while not dead.
   */
  private void readLocalMessages(final IListener listener)
  {
    if (! mIsDead)
    {
      LocalDataManager.readString(MESSAGES_ARRAY, LOCAL_CONTACTS, new ITypedListener<String>()
      {
        @Override
        public void onCall(String object)
        {
          if (! mIsDead)
          {
            try
            {
              synchronized (mLock)
              {
                if (Strings.notNullOrZeroLen(object))
                {
                  mMessages = (Map<String, ArrayList<MessageObject>>) SerializeHelper.fromString(object);
                }
              }
            }
            catch (Exception e)
            {
              GeneralInfo.getInstance().sendWarning(e, true);
            }
                    
            listener.onCall();
          }
        }
      });
    }
  }
  
  /**
   * Keeps only the newest time per user. For example, with 100 stored, a msgTime of 90 is ignored
   * and 150 replaces it. A stored 0 counts as absent.
   */
  protected void saveToLocalContacts(final String userID, final long msgTime, final boolean needSave)
  {    
    if (! mIsDead)
    {
       ITypedListener<Map<String, Long>> tmpListener = new ITypedListener<Map<String, Long>>()
      {
        public void onCall(Map<String, Long> object)
        {
          if (! mIsDead)
          {
            // The map passed in becomes the cache, so later calls skip the storage read.
            mLocalContacts = object;
            
            long l;
            
            if (mLocalContacts.get(userID) == null)
            {
              l = 0;
            }
            else
            {
              l = mLocalContacts.get(userID);
            }
            
            if (l == 0 || msgTime > l)
            {
              mLocalContacts.put(userID, msgTime);
              
              if (needSave)
              {
                // Only the one changed entry is handed to writeStringLongMap, not the whole
                // contacts map.
                Map<String, Long> tmpLocalContacts = new HashMap<String, Long>();
                tmpLocalContacts.put(userID, msgTime);
                LocalDataManager.writeStringLongMap(LOCAL_CONTACTS, tmpLocalContacts, LOCAL_CONTACTS);
              }
            }
          }
        };
      };
      
      if (mLocalContacts == null)
      {
        LocalDataManager.readStringLongMap(LOCAL_CONTACTS, LOCAL_CONTACTS, tmpListener);
      }
      else
      {
        tmpListener.onCall(mLocalContacts);
      }
    }    
  }
  
  /**
   * When nothing is cached, the map read from storage goes to the listener but is not kept in
   * mLocalContacts. A null listener makes the call do nothing.
   */
  protected void readLocalContacts(final ITypedListener<Map<String, Long>> listener)
  {
    if (! mIsDead && listener != null)
    {
      if (mLocalContacts == null)
      {
        LocalDataManager.readStringLongMap(LOCAL_CONTACTS, LOCAL_CONTACTS, new ITypedListener<Map<String, Long>>()
        {
          @Override
          public void onCall(Map<String, Long> object)
          {
            if (! mIsDead)
            {
              listener.onCall(object);
            }
          }
        });
      }
      else
      {
        listener.onCall(mLocalContacts);
      }
    }
  }
  
  /**
   * Always reads storage, but uses the string only when the map is not yet loaded. The result
   * holds one item per user with at least one message, and its time comes from that user's last
   * list element.
   */
  protected void readUsersWithMessages(final ITypedListener<ArrayList<MessagesInfoItem>> listener)
  {
    if (! mIsDead)
    {
      LocalDataManager.readString(MESSAGES_ARRAY, LOCAL_CONTACTS, new ITypedListener<String>()
      {
        @Override
        public void onCall(String messagesString)
        {
          if (! mIsDead)
          {
            try
            {
              ArrayList<MessagesInfoItem> tmpUsersWithMessages = new ArrayList<MessagesInfoItem>();
              
              synchronized (mLock)
              {
                if (mMessages == null && Strings.notNullOrZeroLen(messagesString))
                {
                  mMessages = (Map<String, ArrayList<MessageObject>>) SerializeHelper.fromString(messagesString);
                }
                
                if (mMessages == null)
                {
                  // Leaves a non-null map so that later add calls do not read storage again.
                  mMessages = new HashMap<String, ArrayList<MessageObject>>();
                }
                
                for (Map.Entry<String, ArrayList<MessageObject>> entry : mMessages.entrySet())
                {
                  String tmpUserID = entry.getKey();
                  ArrayList<MessageObject> tmpUserMessages = entry.getValue();
                  
                  if (tmpUserMessages.size() > 0)
                  {
                    MessagesInfoItem tmpInfoItem = new MessagesInfoItem();
                    tmpInfoItem.mUserID = tmpUserID;
                    tmpInfoItem.mMessagesCount = tmpUserMessages.size();
                    tmpInfoItem.mMsgTime = tmpUserMessages.get(tmpUserMessages.size() - 1).mMsgTime;
                    tmpUsersWithMessages.add(tmpInfoItem);
                  }
                }
              }
              
              listener.onCall(tmpUsersWithMessages);
            }
            catch (Exception e)
            {
              GeneralInfo.getInstance().sendWarning(e, true);
            }
          }                    
        };
      });
    }
  }
  
  /**
   * Returns null when dead. Users with no stored messages are left out, so the result may be
   * shorter than usersIDs.
   */
  protected List<MessagesInfoItem> getMultipleUserMessagesInfo(List<String> usersIDs)
  {
    List<MessagesInfoItem> tmpUsersInfoItemsList = mIsDead ? null : new ArrayList<MessagesInfoItem>();
    
    if (! mIsDead)
    {
      for (String tmpUserID : usersIDs)
      {
        MessagesInfoItem tmpItem = getUserMessagesInfo(tmpUserID);
        
        if (tmpItem != null)
        {
          tmpUsersInfoItemsList.add(tmpItem);
        }        
      }
    }    
    
    return tmpUsersInfoItemsList;
  }
  
  /**
   * Returns null if the map is not loaded, if the user has no messages, or if the last list
   * element is null.
   */
  protected MessagesInfoItem getUserMessagesInfo(String userID)
  {
    MessagesInfoItem tmpInfoItem = null;
    
    if (! mIsDead && mMessages != null)
    {
      synchronized (mLock)
      {
        ArrayList<MessageObject> tmpUserMessages = mMessages.get(userID);
        
        if (tmpUserMessages != null && tmpUserMessages.size() > 0)
        {
          MessageObject tmpLastMessage = tmpUserMessages.get(tmpUserMessages.size() - 1);
          
          if (tmpLastMessage != null)
          {
            tmpInfoItem = new MessagesInfoItem();
            tmpInfoItem.mMsgTime = tmpLastMessage.mMsgTime;
            tmpInfoItem.mMessagesCount = tmpUserMessages.size();
            tmpInfoItem.mUserID = userID;
          }
        }
      }
    }
    
    return tmpInfoItem;
  }
  
  /**
   * Only these five type codes count as chat messages. addMultipleMessages drops all other types.
   */
  protected boolean isMsgForChat(int type)
  {
    return type == 2 
           || type == 12 
           || type == 22
           || type == 23
           || type == 25;
  }  
  
  /**
   * Loads the stored map and dispatches MESSAGES_LOADED. If the map is already loaded, no event is
   * sent.
   */
  protected void init()
  {
    if (! mIsDead && mMessages == null)
    {
      readLocalMessages(new IListener()
      {
        @Override
        public void onCall(Object... args)
        {
          if (! mIsDead)
          {
            dispatchEvent(MESSAGES_LOADED);
          }          
        }
      });
    }
  }
  
  /**
   * Adds up the list sizes of all users without taking mLock, and returns 0 before the map is
   * loaded.
   */
  protected int getMessagesCount()
  {
    int tmpMsgsNum = 0;
    
    if (! mIsDead && mMessages != null)
    {
      for (Map.Entry<String, ArrayList<MessageObject>> entry : mMessages.entrySet())
      {
        tmpMsgsNum += entry.getValue().size();
      }
    }
    
    return tmpMsgsNum;
  }
  
  
  @Override
  public void stopAndDestruct()
  {
    if (!mIsDead)
    {
      mIsDead = true;
      
      if (mMessages != null)
      {
        mMessages.clear();
        mMessages = null;
      }
      
      if (mLocalContacts != null)
      {
        mLocalContacts.clear();
        mLocalContacts = null;
      }
      
      mInstance = null;
      
      super.stopAndDestruct();
    }
  }

}
