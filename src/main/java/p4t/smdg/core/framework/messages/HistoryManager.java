/*
 * Stores each user's chat history in LocalDataManager as a serialized list string under HISTORY,
 * keeping at most the newest MAX_HISTORY_SIZE messages. addToHistory reads the stored list through
 * getHistory, appends the message, saves it back through saveToHistory and then fires
 * ON_HISTORY_MESSAGE_ADDED. getHistory passes its listener a non-null list when nothing is stored
 * or decoding fails.
 */
package p4t.smdg.core.framework.messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.utils.SerializeHelper;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.LocalDataManager;

public class HistoryManager {

    public static final String  HISTORY           = "HISTORY";
    public static final int     MAX_HISTORY_SIZE  = 100;

    public static final String  ON_HISTORY_MESSAGE_ADDED        = "ON_HISTORY_MESSAGE_ADDED"; // userId, message

    private static EventDispatcher eventDispatcher = new EventDispatcher();

    public static synchronized void addToHistory(final String userID, final MessageObject message) {
        getHistory(userID, new ITypedListener<List<MessageObject>>() {
            @Override
            public void onCall(List<MessageObject> messagesArray) {
                //Adding chat message
                messagesArray.add(message);
                //Saving history
                saveToHistory(userID, messagesArray);
                // saveToHistory has already serialized its own copy, so clearing this list leaves
                // the saved data intact.
                messagesArray.clear();
                // Listeners receive the user id first and then the message, matching the note on
                // ON_HISTORY_MESSAGE_ADDED.
                eventDispatcher.dispatchEvent(ON_HISTORY_MESSAGE_ADDED, userID, message);
            }
        });
    }

    public static void addEvent(String eventName, IEventsListener listener) {
        eventDispatcher.addEvent(eventName, listener);
    }

    public static void removeEvent(String eventName, IEventsListener listener) {
        eventDispatcher.removeEvent(eventName, listener);
    }

    public static synchronized void saveToHistory(String userID, List<MessageObject> messagesArray) {
        // Trimming works on a copy so the caller's list is never shortened.
        List<MessageObject> tmpArray = new ArrayList<MessageObject>(messagesArray);

        if (tmpArray.size() > MAX_HISTORY_SIZE) {
            // Example: 105 messages give subList(5, 105), which keeps the last 100. subList is a
            // view, so it is copied into a new ArrayList.
            tmpArray = new ArrayList<MessageObject>(tmpArray.subList(tmpArray.size() - MAX_HISTORY_SIZE, tmpArray.size()));
        }
        try {
            // writeString takes the user id before HISTORY, while readString in getHistory takes
            // HISTORY first. Keep each call's own argument order.
            LocalDataManager.writeString(userID, SerializeHelper.toString(tmpArray), HISTORY);
        }
        catch (IOException e) {

        }
        // Clears only the local copy. The caller's list is untouched.
        tmpArray.clear();
    }

    public static void getHistory(String userID, final ITypedListener<List<MessageObject>> listener) {

        LocalDataManager.readString(HISTORY, userID, new ITypedListener<String>() {
            @Override
            public void onCall(String object) {
                List<MessageObject> tmpArray = null;

                // A null string means nothing is stored for this user, so the list stays null and
                // becomes empty below.
                if (object != null) {
                    try {
                        tmpArray = (ArrayList<MessageObject>)SerializeHelper.fromString(object);
                    }
                    catch (Exception e) {
                        // A string that won't decode is reported as a warning, and the history is
                        // then treated as empty.
                        GeneralInfo.getInstance().sendWarning(new Exception("Can't readRecord from history!"), true);
                    }
                }

                if (tmpArray == null) {
                    tmpArray = new ArrayList<MessageObject>();
                }

                // The listener receives a freshly built list that it may change. addToHistory
                // appends to it and then clears it.
                listener.onCall(tmpArray);
            }
        });
    }
}
