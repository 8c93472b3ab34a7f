/*
 * Turns newly added chat messages into status-bar notifications while the app is in the
 * background, and passes show and cancel calls through to SystemNotifyDisplayer. checkMessages
 * runs init before asking MessageManager for offline messages, so the listener is in place before
 * loading starts. init runs its body once per process, guarded by mAlreadyInit. It registers the
 * listener on MessageManager under MSGMGR_MESSAGE_ADDED and calls
 * SubscriptorHelper.initTransactor.
 */
package p4t.smdg.core.droid.helpers;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.core.framework.messages.MessageObject;
import p4t.smdg.core.framework.money.purchases.SubscriptorHelper;

public class SystemNotifyManager {

    /**
     * Keys and values placed in the intent extras that SMActivity receives when a notification is
     * tapped.
     */
    public static final String NOTIFY_TYPE = "notifyType";
    public static final String CHAT = "chat";
    public static final String MESSAGES = "messages";
    public static final String USER_ID = "userID";

    public static boolean mAlreadyInit = false;

    private static void init() {
        if (!mAlreadyInit) {
            mAlreadyInit = true;
            Out._l("sm_msg :: SystemNotifyManager :: init ");
            IEventsListener tmpOnLocalMsgAdded = new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    // Nothing happens while the app is in the foreground. obj[0] is taken as the
                    // list of user IDs with new messages. More than one ID gives a generic
                    // messages notification; otherwise the list is assumed to hold at least one
                    // ID.
                    if (AppStateManager.getAppIsPaused()) {
                        // приложение свернуто
                        List<String> tmpUserIDs = (List<String>) obj[0];
                        Bundle tmpExtras = new Bundle();
                        Out._l("sm_msg :: SystemNotifyManager :: invoke tmpUserIDs.size = " + tmpUserIDs.size());
                        if (tmpUserIDs.size() > 1) {
                            tmpExtras.putString(NOTIFY_TYPE, MESSAGES);
                            showNotify(R.drawable.ic_notification, R.string.attention, R.string.you_got_messages, tmpExtras, SystemNotifyDisplayer.NOTIFICATION_CHAT_ID);
                        } else {
                            // For one sender, the newest message read for that ID drives the
                            // notification. Its sender ID goes into the extras, and its type lets
                            // showPersonalChatNotify switch to the i_like_you title for like
                            // types. An empty result posts nothing.
                            ArrayList<MessageObject> tmpMessages = MessageManager.getInstance().readMessages(tmpUserIDs.get(0));
                            tmpExtras.putString(NOTIFY_TYPE, CHAT);
                            if (tmpMessages != null && tmpMessages.size() > 0) {
                                MessageObject tmpMessage = tmpMessages.get(tmpMessages.size() - 1);
                                tmpExtras.putString(USER_ID, tmpMessage.mUserID);

                                SystemNotifyDisplayer.showPersonalChatNotify(tmpMessage.mUserID, tmpMessage.mType, R.drawable.ic_notification, R.string.attention, R.string.i_like_you, R.string.you_got_messages, tmpExtras, SystemNotifyDisplayer.NOTIFICATION_CHAT_ID);
                            }
                        }
                    }
                }
            };
            MessageManager.getInstance().addEvent("MSGMGR_MESSAGE_ADDED", tmpOnLocalMsgAdded);

            // проверка оповещений о платежах
            SubscriptorHelper.initTransactor();
        }
    }

    public static void checkMessages(){
        init();
        MessageManager.getInstance().loadOfflineMessages();
    }

    public static void cancelNotify(int notification_id) {
        SystemNotifyDisplayer.cancelNotify(notification_id);
    }

    public static void showNotify(final int icon, final int titleRes, final int text, final Bundle extras, final int notification_id) {
        SystemNotifyDisplayer.showNotify(icon, titleRes, text, extras, notification_id);
    }

    public static void showNotify(final int icon, final String titleRes, final String text, final Bundle extras, final int notification_id) {
        SystemNotifyDisplayer.showNotify(icon, titleRes, text, extras, notification_id);
    }
}
