/*
 * Keeps the current incoming likes in memory, mirrors them in likes_table through
 * LocalDataManager, and fetches the profiles of the liking users so that a caller can show them
 * one at a time. Every entry point that touches mLikes goes through checkLikesMapExists. It reads
 * the table once and queues callers until that read has filled the map. New likes are written to
 * storage, and their user ids go to loadLikesUserInfo, which runs one profile request at a time
 * and queues ids that arrive in the meantime. Row ids come back asynchronously, so a like removed
 * before its row exists is parked in mUnsavedRemoved and its row is deleted after the write
 * returns.
 */
package p4t.smdg.modules.incoming_like;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.LocalDataManager;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;

/**
 * Stores incoming likes, both received while running and persisted locally.
 * Loads user info for the liking users and provides it for display.
 */
public class LikeManager extends EventDispatcher implements IDestructible
{

    /**
     * Dispatched with a Boolean. When a profile round ends with nothing queued, it carries whether
     * mUserInfoMap holds any profile; nextUserInfoLike sends false when no profile is left.
     */
    public static final String NEW_LIKES_READY = "NEW_LIKES_READY";

    /**
     * Created by the first getInstance call and kept from then on.
     */
    private static LikeManager mInstance = null;

    private boolean mIsUserInfoLoading; //true while user info is being loaded
    /**
     * User ids requested while a profile request was running; checkUserIdsQueue sends them as one
     * batch, duplicates included.
     */
    private List<String> mUserIdQueue;
    /**
     * Profiles keyed by user id. Only completed requests fill it and only removeLike shrinks it;
     * hasLikes and nextUserInfoLike read it.
     */
    private TreeMap<String, UserInfo> mUserInfoMap;
    /**
     * Likes keyed by user id, so each user has at most one. It is null until the first read of
     * likes_table finishes, which is why every use goes through checkLikesMapExists.
     */
    private TreeMap<String, LikeObject> mLikes;
    /**
     * One-shot callers of hasLikes, waiting for the current profile round to end.
     */
    private List<ITypedListener<Boolean>> mInfoLoadListeners;
    /**
     * Callers of checkLikesMapExists wait here for the first read from local storage.
     */
    private List<IListener> mLikesReadListeners;
    /**
     * Likes dropped from mLikes before their row id was set; their rows are deleted once it is.
     */
    private List<LikeObject> mUnsavedRemoved;

    /**
     * Guards changes to mLikes, to LikeObject row ids and to mUnsavedRemoved.
     */
    private final Object mLock;

    public LikeManager()
    {
        super();

        // null is the "not read from storage yet" marker that checkLikesMapExists tests.
        mLikes = null;
        mIsUserInfoLoading = false;
        mUserIdQueue = new ArrayList<>();
        mUserInfoMap = new TreeMap<>();
        mInfoLoadListeners = new ArrayList<>();
        mLikesReadListeners = new ArrayList<>();
        mUnsavedRemoved = new ArrayList<>();

        mLock = new Object();
    }

    /**
     * Returns the singleton instance
     */

    public static LikeManager getInstance()
    {
        // Created on first use; later calls, including those made after stopAndDestruct, return
        // the same instance.
        if (mInstance == null)
        {
            mInstance = new LikeManager();
        }
        return mInstance;
    }


    /**
     * Adds a single like, saves it locally and loads the user info for it
     * @param pUserId user id of the new like
     * @param pTs long for new like
     * @param pType int for new like
     */
    public void addLike(final String pUserId, final long pTs, final int pType)
    {
        // Calls after stopAndDestruct do nothing. The same mIsDead check is repeated inside the
        // callback because the instance can be stopped while the local read is pending.
        if (!mIsDead)
        {
            IListener tmpOnLocalLikesRead = new IListener()
            {
                @Override
                public void onCall(Object... args)
                {
                    if (!mIsDead)
                    {
                        synchronized (mLock)
                        {
                            // A newer like from the same user replaces the old entry. The old
                            // stored row is deleted, or its deletion is deferred if that row has
                            // not been written yet.
                            if (mLikes.containsKey(pUserId))
                            {
                                deleteStoredLike(mLikes.remove(pUserId));
                            }
                            mLikes.put(pUserId, new LikeObject(pUserId, pTs, pType));
                        }
                        // Only the new like is written and only its user is fetched; the rest of
                        // mLikes is already stored.
                        List<LikeObject> tmpNewLikes = new ArrayList<>();
                        tmpNewLikes.add(mLikes.get(pUserId));
                        saveNewLikesToLocale(tmpNewLikes);

                        List<String> tmpUserIds = new ArrayList<>();
                        tmpUserIds.add(pUserId);

                        loadLikesUserInfo(tmpUserIds);
                    }
                }
            };
            checkLikesMapExists(tmpOnLocalLikesRead);
        }
    }

    /**
     * Add new likes that were already received
     * @param pLikes - list of likes objects (id (userId), ts and type)
     */
    public void addLikes(final List<JSONObject> pLikes)
    {
        if (!mIsDead)
        {
            IListener tmpOnLocalLikesRead = new IListener()
            {
                @Override
                public void onCall(Object... args)
                {
                    if (!mIsDead)
                    {
                        synchronized (mLock)
                        {
                            // A null or empty list still waits for the local read but then does
                            // nothing.
                            if (pLikes != null && pLikes.size() > 0)
                            {
                                List<LikeObject> tmpNewLikes = new ArrayList<>();
                                List<String> tmpUserIds = new ArrayList<>();

                                synchronized (mLock)
                                {
                                    // With a duplicate id in one batch, the second occurrence
                                    // replaces the first, whose _id is still 0, so
                                    // deleteStoredLike parks it in mUnsavedRemoved. Both are then
                                    // written, and when the write returns, the first one's new row
                                    // is deleted. tmpUserIds keeps the id twice.
                                    for (JSONObject tmpLike : pLikes)
                                    {
                                        Out._l("sm_lm :: LikeManager :: tmpLike = " + tmpLike.toString());
                                        String tmpId = tmpLike.getString("id");
                                        tmpUserIds.add(tmpId);
                                        if (mLikes.containsKey(tmpId))
                                        {
                                            deleteStoredLike(mLikes.remove(tmpId));
                                        }

                                        LikeObject tmpLikeObject = new LikeObject
                                        (
                                                tmpId,
                                                tmpLike.getLong("ts"),
                                                tmpLike.getInt("type")
                                        );
                                        mLikes.put(tmpId, tmpLikeObject);
                                        tmpNewLikes.add(tmpLikeObject);
                                    }
                                }
                                // tmpNewLikes follows the order of pLikes, and the write callback
                                // matches the returned row ids to it by position.
                                saveNewLikesToLocale(tmpNewLikes);

                                loadLikesUserInfo(tmpUserIds);
                            }
                        }
                    }
                }
            };
            checkLikesMapExists(tmpOnLocalLikesRead);
        }
    }

    /**
     * Loads user info for the given ids from our servers; while a load is running,
     * further ids are queued
     * @param pUserIds - list of userId strings
     */
    private void loadLikesUserInfo(final List<String> pUserIds)
    {
        if (!mIsDead)
        {
            // Only one profile request runs at a time. mIsUserInfoLoading stays true until
            // checkUserIdsQueue clears it, on success or on error.
            if (!mIsUserInfoLoading)
            {
                Out._l("sm_lm :: LikeManager :: loadLikesUserInfo BEGIN.");
                mIsUserInfoLoading = true;
                UserInfoManager.getInstance().loadUsersInfoOurServers(pUserIds, new ITypedListener<List<UserInfo>>()
                {
                    @Override
                    public void onCall(List<UserInfo> result)
                    {
                        if (!mIsDead)
                        {
                            // A null or empty result adds nothing but still ends the round, so
                            // queued ids and waiting listeners are still handled.
                            if (result != null && result.size() > 0)
                            {
                                for (UserInfo tmpUserInfo : result)
                                {
                                    // Profiles are keyed by mUserID, so loading a user again
                                    // replaces the earlier profile.
                                    mUserInfoMap.put(tmpUserInfo.mUserID, tmpUserInfo);
                                }
                            }
                            Out._l("sm_lm :: LikeManager :: loadLikesUserInfo END, mUserInfoMap = " + mUserInfoMap.size());
                            checkUserIdsQueue();
                        }
                    }
                }, new IErrorListener()
                {
                    @Override
                    public void onError(Object... args)
                    {
                        if (!mIsDead)
                        {
                            // On failure no profiles are stored for these ids and they are not
                            // requested again; the round still ends, so queued ids are still
                            // fetched.
                            checkUserIdsQueue();
                        }
                    }
                });
            }
            else
            {
                //if now mIsUserInfoLoading == true, storing userIds into the temp queue, to download
                //them as soon as possible
                mUserIdQueue.addAll(pUserIds);
            }
        }
    }

    /**
     * After loading finished, check list of queue containing old userIDs
     * If its size > 0, then reload info for them
     * else checking map for user found and dispatching event with result
     */
    private void checkUserIdsQueue()
    {
        if (!mIsDead)
        {
            // Example: a request for A is running when B and C arrive, so the queue holds [B, C].
            // When A's reply arrives, B and C are fetched together, and listeners and
            // NEW_LIKES_READY fire only after that second reply.
            if (mUserIdQueue.size() > 0)
            {
                List<String> tmpQueuedIds = new ArrayList<String>(mUserIdQueue);
                mUserIdQueue.clear();
                // The flag must be cleared before the call. Otherwise loadLikesUserInfo would see
                // a load in progress and put the ids straight back into the queue, and they would
                // never be requested.
                mIsUserInfoLoading = false;
                loadLikesUserInfo(tmpQueuedIds);
            }
            else
            {
                // When the queue is empty the flag stays cleared. The listeners and the
                // event receive the same value.
                mIsUserInfoLoading = false;
                // True once any profile has been loaded and not removed, even if this round added
                // none.
                boolean tmpInfoMapSizeNotZero = mUserInfoMap.size() > 0 ? true : false;
                // Each registered listener is called once, on the next completed load.
                List<ITypedListener<Boolean>> tmpListeners = new ArrayList<>(mInfoLoadListeners);
                // The copy keeps the loop independent of any changes the listeners themselves make
                // to mInfoLoadListeners.
                mInfoLoadListeners.clear();
                for (ITypedListener<Boolean> tmpListener : tmpListeners)
                {
                    tmpListener.onCall(tmpInfoMapSizeNotZero);
                }
                dispatchEvent(NEW_LIKES_READY, tmpInfoMapSizeNotZero);
            }
        }
    }

    /**
     * Checks whether user info for any like is available
     * (if loading is in progress, answers after it finished)
     * @param pListener - receives true if mUserInfoMap is not empty
     */
    public void hasLikes(ITypedListener<Boolean> pListener)
    {
        if (!mIsDead)
        {
            // While a request runs, the answer waits for the end of the whole round, queued ids
            // included. Otherwise it reflects mUserInfoMap as it is now. It never reads mLikes, so
            // before any like has been added it answers false.
            if (mIsUserInfoLoading)
            {
                Out._l("sm_lm :: LikeManager :: hasLikes A, size = " + mUserInfoMap.size());
                mInfoLoadListeners.add(pListener);
            }
            else
            {
                Out._l("sm_lm :: LikeManager :: hasLikes B, size = " + mUserInfoMap.size());
                pListener.onCall(mUserInfoMap.size() > 0);
            }
        }
    }

    /**
     * If something try to get likes list, but its YET not initialized, initialize and call to chain
     * In other case just chaining
     * @param pListener - method to call next
     */
    private void checkLikesMapExists(IListener pListener)
    {
        if (!mIsDead)
        {
            // mLikes is null until the first read has finished, and null again after
            // stopAndDestruct.
            if (mLikes == null)
            {
                mLikesReadListeners.add(pListener);
                // Only the first queued caller starts the read. Later callers that arrive before
                // it finishes just join the list, so the table is read once.
                if (mLikesReadListeners.size() == 1)
                {
                    readLikesFromLocale(new IListener()
                    {
                        @Override
                        public void onCall(Object... args)
                        {
                            // Listeners run in the order they were queued, so addLike and
                            // removeLike calls made before the read keep their call order.
                            List<IListener> tmpListeners = new ArrayList<>(mLikesReadListeners);
                            mLikesReadListeners.clear();
                            for (IListener tmpListener : tmpListeners)
                            {
                                tmpListener.onCall();
                            }
                        }
                    });
                }
            }
            else
            {
                // Once the map exists, the continuation runs at once on the caller's thread.
                pListener.onCall();
            }
        }
    }

    /**
     * Reads all stored likes from the local database into mLikes
     * @param pListener - called after reading
     */
    private void readLikesFromLocale(final IListener pListener)
    {
        if (!mIsDead)
        {
            String tmpSql = "SELECT _id, mUserId, mDate, mType FROM likes_table";
            LocalDataManager.read(LikesMeta.mTableName, tmpSql, new ITypedListener<JSONArray>()
            {
                @Override
                public void onCall(JSONArray jArray)
                {
                    if (!mIsDead)
                    {
                        try
                        {
                            synchronized (mLock)
                            {
                                // The map is created before parsing. So an empty table, a null
                                // result or a parse error still leaves mLikes non-null, which lets
                                // the queued callers proceed.
                                mLikes = new TreeMap<>();
                                if (jArray != null && jArray.size() > 0)
                                {
                                    for (int i = 0; i < jArray.size(); i++)
                                    {
                                        JSONObject tmpJObject = jArray.getJSONObject(i);

                                        String tmpUserId = tmpJObject.getString(LikesMeta.USER_ID_FIELD);
                                        LikeObject tmpObject = new LikeObject
                                        (
                                            tmpJObject.getInt(LikesMeta._ID_FIELD),
                                            tmpUserId,
                                            tmpJObject.getLong(LikesMeta.DATE_FIELD),
                                            tmpJObject.getInt(LikesMeta.TYPE_FIELD)
                                        );
                                        // Rows are keyed by user id. If the table holds several
                                        // rows for one user, the last one read wins and the others
                                        // stay in the table.
                                        mLikes.put(tmpUserId, tmpObject);
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failed read is reported, and the listener below is still called so
                            // that waiting callers are not left pending.
                            GeneralInfo.getInstance().sendWarning(e, true);
                        }
                        if (pListener != null)
                        {
                            pListener.onCall();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the user info of the next like to show.
     * If none is available, dispatches NEW_LIKES_READY with false
     */
    public UserInfo nextUserInfoLike()
    {
        if (!mIsDead)
        {
            Out._l("sm_lm :: LikeManager :: nextUserInfoLike, mUserInfoMap = " + mUserInfoMap.size());
            UserInfo tmpUserInfo = null;
            // TreeMap orders by the user id string, so lastEntry is the greatest id in string
            // order, not the latest like: of "9" and "10", "9" comes last. The entry is not
            // removed here; after removeLike drops it, the next call returns another profile.
            if (mUserInfoMap.size() > 0)
            {
                tmpUserInfo = mUserInfoMap.lastEntry().getValue();
            }
            else
            {
                // When no profile is left, observers receive false.
                dispatchEvent(NEW_LIKES_READY, false);
            }
            return tmpUserInfo;
        }
        // A stopped manager returns null without dispatching.
        return null;
    }

    /**
     * Removes the like of the given user from memory and local storage
     * @param pUserId - id of the user whose like is removed
     * @param pListener - called when done
     */
    public void removeLike(final String pUserId, final IListener pListener)
    {
        if (!mIsDead)
        {
            IListener tmpOnLocalLikesRead = new IListener()
            {
                @Override
                public void onCall(Object... args)
                {
                    if (!mIsDead)
                    {
                        // With no likes in memory, the listener is called at once and mUserInfoMap
                        // is left as it is.
                        if (mLikes != null && mLikes.size() > 0)
                        {
                            synchronized (mLock)
                            {
                                // The profile is dropped together with the like, so
                                // nextUserInfoLike moves on to another user.
                                mUserInfoMap.remove(pUserId);
                                LikeObject tmpRemoved = mLikes.remove(pUserId);
                                // _id 0 means the write of this like has not returned.
                                // deleteStoredLike parks it so its row is deleted once the id is
                                // known, and the listener does not wait for that.
                                if (tmpRemoved != null && tmpRemoved._id == 0)
                                {
                                    deleteStoredLike(tmpRemoved);
                                    if (pListener != null)
                                    {
                                        pListener.onCall();
                                    }
                                }
                                else if (tmpRemoved != null)
                                {
                                    // A stored like is deleted by row id, and the listener runs
                                    // after the delete reports back, whatever its result.
                                    LocalDataManager.delete(LikesMeta.mTableName, tmpRemoved._id, new ITypedListener<Boolean>()
                                    {
                                        @Override
                                        public void onCall(Boolean success)
                                        {
                                            if (!mIsDead)
                                            {
                                                if (pListener != null)
                                                {
                                                    pListener.onCall();
                                                }
                                            }
                                        }
                                    });
                                }
                                else if (pListener != null)
                                {
                                    // Reached when pUserId had no like; the call still completes.
                                    pListener.onCall();
                                }
                            }
                        }
                        else
                        {
                            if (pListener != null)
                            {
                                pListener.onCall();
                            }
                        }
                    }
                }
            };
            checkLikesMapExists(tmpOnLocalLikesRead);
        }
    }

    /**
     * Writes the likes as LikesMeta rows. When the write reports back, each returned row id is
     * stored in the LikeObject at the same position, so the returned list must match pNewLikes in
     * order and length. Likes that were replaced or removed while unsaved are found in
     * mUnsavedRemoved, and their fresh rows are deleted.
     */
    private void saveNewLikesToLocale(final List<LikeObject> pNewLikes)
    {
        if (!mIsDead)
        {
            try
            {
                synchronized (mLock)
                {
                    // An empty list starts no write.
                    if (pNewLikes.size() > 0)
                    {
                        LocalDataManager.write(LikesMeta.class, new ArrayList<Object>(pNewLikes), new ITypedListener<List<Long>>()
                        {
                            @Override
                            public void onCall(List<Long> insertedRecordIds)
                            {
                                if (!mIsDead)
                                {
                                    for (int i = 0; i < pNewLikes.size(); i++)
                                    {
                                        synchronized (mLock)
                                        {
                                            pNewLikes.get(i)._id = insertedRecordIds.get(i);
                                            // mUnsavedRemoved is matched by identity, since
                                            // LikeObject does not override equals. A like removed
                                            // before this point now has a real row id, so its row
                                            // can be deleted.
                                            if (mUnsavedRemoved.remove(pNewLikes.get(i)))
                                            {
                                                deleteStoredLike(pNewLikes.get(i));
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
            catch (Exception e)
            {
                // Exceptions thrown while starting the write are only logged; the likes stay in
                // memory with _id 0.
                Out.err(e);
            }
        }
    }


    /**
     * Deletes the stored row of a like, or defers it until its row id is set
     */
    private void deleteStoredLike(LikeObject pLike)
    {
        // _id 0 is what a LikeObject built without a row id holds, so the deletion waits for the
        // write callback in saveNewLikesToLocale to set the id.
        if (pLike._id == 0)
        {
            mUnsavedRemoved.add(pLike);
        }
        else
        {
            // The delete result is ignored; a failed delete leaves the row in place, and a later
            // readLikesFromLocale would load it again.
            LocalDataManager.delete(LikesMeta.mTableName, pLike._id, new ITypedListener<Boolean>()
            {
                @Override
                public void onCall(Boolean success)
                {
                }
            });
        }
    }

    /**
     * Checks whether the given type is a like
     * @param pObjectType - object type
     * @return - true if it is like
     */
    public boolean isLike(int pObjectType)
    {
        return pObjectType == 8 ||
                pObjectType == 24;
    }

    @Override
    public void stopAndDestruct()
    {
        if (!mIsDead)
        {
            // Pending callbacks and the public methods that touch likes check this flag and do
            // nothing from now on. getInstance keeps returning this stopped instance.
            mIsDead = true;
            if (mLikes != null)
            {
                mLikes.clear();
                // mLikes goes back to null, the marker checkLikesMapExists uses for "not read
                // yet", but mIsDead prevents any new read.
                mLikes = null;
            }
        }
    }


    /**
     * Describes likes_table. Its column names match LikeObject's public field names and the
     * columns selected in readLikesFromLocale. _id is not listed in mFields, but it is selected on
     * read and stored in LikeObject._id.
     */
    public static class LikesMeta
    {
        //field names
        private static final String _ID_FIELD = "_id";
        private static final String USER_ID_FIELD = "mUserId";
        private static final String DATE_FIELD = "mDate";
        private static final String TYPE_FIELD = "mType";

        public static final String mTableName = "likes_table";

        public static final Map<String, Integer> mFields;
        public static final List<String> mIndexes;

        static
        {
            // The keys must stay equal to the column names used by the SELECT in
            // readLikesFromLocale and to LikeObject's field names.
            mFields = new HashMap<>();
            mFields.put(USER_ID_FIELD, 3);
            mFields.put(DATE_FIELD, 1);
            mFields.put(TYPE_FIELD, 1);

            mIndexes = new ArrayList<>();
            mIndexes.add(DATE_FIELD);
        }
    }

    /**
     * Each of the four calls waits for the first local read. The first starts a profile request,
     * and if that request is still running, the next three ids are queued and fetched together
     * afterwards.
     */
    public void addTestRecords()
    {
        addLike("1008906324376118934", System.currentTimeMillis(), 8);
        addLike("1008906324353740408", System.currentTimeMillis(), 24);

        addLike("864691128455423454", System.currentTimeMillis(), 8);
        addLike("1008917721680181946", System.currentTimeMillis(), 8);
    }

    /**
     * Removes two likes, adds them back, and after 2000 ms rereads the table, which replaces
     * mLikes with what is stored. It then logs the size, so the count reflects the rows left after
     * these deletes and writes.
     */
    public void test()
    {
        removeLike("1008906324376118934", new IListener()
        {
            @Override
            public void onCall(Object... args)
            {
                removeLike("1008906324353740408", new IListener()
                {
                    @Override
                    public void onCall(Object... args)
                    {
                        Out._l("sm_db :: - 1 -----------------------------  -------------------------------");
                        LikeManager.this.addLike("1008906324376118934", System.currentTimeMillis(), 8);
                        LikeManager.this.addLike("1008906324353740408", System.currentTimeMillis(), 24);

                        Out._l("sm_db :: - 2 -----------------------------  -------------------------------");

                        // new Handler() uses the calling thread's Looper, so this callback must
                        // run on a thread that has one.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                readLikesFromLocale(new IListener()
                                {
                                    @Override
                                    public void onCall(Object... args)
                                    {
                                        Out._l("sm_db :: LikeManager :: mLikes= = " + mLikes.size());
                                    }
                                });
                            }
                        }, 2000);
                    }
                });
            }
        });
    }

    /**
     * Like test, but writes the two LikeObjects straight through saveNewLikesToLocale, so they get
     * table rows without entering mLikes or starting a profile load.
     */
    public void test2()
    {
        removeLike("1008906324376118934", new IListener()
        {
            @Override
            public void onCall(Object... args)
            {
                removeLike("1008906324353740408", new IListener()
                {
                    @Override
                    public void onCall(Object... args)
                    {
                        Out._l("sm_db :: - 1 -----------------------------  -------------------------------");
                        LikeObject lo1 = new LikeObject("1008906324376118934", System.currentTimeMillis(), 8);
                        LikeObject lo2 = new LikeObject("1008906324353740408", System.currentTimeMillis(), 24);

                        List<LikeObject> ll = new ArrayList<>();
                        ll.add(lo1);
                        ll.add(lo2);

                        LikeManager.this.saveNewLikesToLocale(ll);

                        Out._l("sm_db :: - 2 -----------------------------  -------------------------------");

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                readLikesFromLocale(new IListener()
                                {
                                    @Override
                                    public void onCall(Object... args)
                                    {
                                        Out._l("sm_db :: LikeManager :: mLikes= = " + mLikes.size());
                                    }
                                });
                            }
                        }, 2000);
                    }
                });
            }
        });
    }

    /**
     * Builds likes in the id/ts/type shape that addLikes reads and passes three of them as one
     * batch.
     */
    public void test3()
    {
        JSONObject tmpJO = new JSONObject();
        tmpJO.put("id", "1008906324376118934");
        tmpJO.put("ts", System.currentTimeMillis());
        tmpJO.put("type", 8);

        JSONObject tmpJO2 = new JSONObject();
        tmpJO2.put("id", "1008906324353740408");
        tmpJO2.put("ts", System.currentTimeMillis());
        tmpJO2.put("type", 8);

        JSONObject tmpJO3 = new JSONObject();
        tmpJO3.put("id", "864691128455423454");
        tmpJO3.put("ts", System.currentTimeMillis());
        tmpJO3.put("type", 8);

        JSONObject tmpJO4 = new JSONObject();
        tmpJO4.put("id", "1008906319584091362");
        tmpJO4.put("ts", System.currentTimeMillis());
        tmpJO4.put("type", 8);

        JSONObject tmpJO5 = new JSONObject();
        tmpJO5.put("id", "864691128455166227");
        tmpJO5.put("ts", System.currentTimeMillis());
        tmpJO5.put("type", 8);

        JSONObject tmpJO6 = new JSONObject();
        tmpJO6.put("id", "864691128505357111");
        tmpJO6.put("ts", System.currentTimeMillis());
        tmpJO6.put("type", 8);

        List<JSONObject> tmpJA = new ArrayList<>();
        tmpJA.add(tmpJO);
        tmpJA.add(tmpJO2);
        tmpJA.add(tmpJO3);

        addLikes(tmpJA);
    }

}
