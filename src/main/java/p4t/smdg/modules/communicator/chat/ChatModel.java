/*
 * Runs one chat screen with a single partner. It builds a ChatUI, and once that UI reports it is
 * on stage it loads stored history, merges in queued unread messages from MessageManager, and
 * keeps a time-sorted list of shown messages. After each change it pushes that list to the UI and
 * saves it back to history. New messages arrive through listeners registered on MessageManager,
 * HistoryManager, the global dispatcher and AppStateManager, and each listener checks mIsDead
 * first. Sending goes through sendMessage, which rate-limits and validates the text, may wrap it
 * as an answer, shows it locally and hands it to MessageManager. stopAndDestruct sets mIsDead,
 * unregisters those listeners and releases the UI.
 */
package p4t.smdg.modules.communicator.chat;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.helpers.SystemNotifyManager;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.DateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.helpers.ICanHelpToLikes;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.messages.HistoryManager;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.core.framework.messages.MessageObject;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.utils.ArgsUtil;
import p4t.smdg.modules.messages.SupportHelper;
import p4t.smdg.modules.super_game.score_new.ScoreModelNew;
import p4t.smdg.modules.user_space.UserSpaceManager;

public class ChatModel implements ICanBeDisplayed, IDestructible, ICanHelpToLikes
{
    private ChatUI mChatUI = null;
    /**
     * Handler on the constructing thread's looper; it only runs the 500 ms send cooldown reset,
     * and its pending callbacks are removed on destruct.
     */
    private Handler mHandler = new Handler();

    private UserInfo mPartnerInfo;

    /**
     * Class that opened the chat; the back action compares it with ScoreModelNew to choose where
     * to return.
     */
    private Class mCaller = null;

    /**
     * Messages shown in the chat, kept in ascending mMsgTime order by sortMessages. The same list
     * is passed to ChatUI.setData and HistoryManager.saveToHistory. Writes to it are made under
     * mMessagesArrayLock.
     */
    private ArrayList<MessageObject> mMessagesOnScreen = new ArrayList<MessageObject>();

    //region Events
    private IEventsListener
        mOnAppResumed = new IEventsListener()
        {
            // mOnMsgAdded ignores events while the app is paused, so on resume this handler
            // replays it with the partner's ID to pull in messages queued meanwhile. It then
            // cancels the fixed-ID system notification and refocuses the list.
            @Override
            public void invoke(Object... params)
            {
                if (!mIsDead)
                {
                    // mOnMsgAdded expects a list of user IDs as params[0], so a one-element list
                    // is built here.
                    ArrayList<String> tmpArray = new ArrayList<String>();
                    tmpArray.add(mPartnerInfo.mUserID);
                    mOnMsgAdded.invoke(tmpArray);
                    SystemNotifyManager.cancelNotify(42309982);
                    mChatUI.requestListViewFocus();
                }
            }
        },
        mOnHistoryChanged = new IEventsListener()
        {
            @Override
            public void invoke(Object... params)
            {
                if (!mIsDead)
                {
                    // params[0] is the user ID and params[1] the new history message; messages for
                    // other partners are ignored.
                    String tmpUserID = (String) params[0];

                    if (mPartnerInfo.mUserID.equals(tmpUserID))
                    {
                        MessageObject tmpMessage = (MessageObject) params[1];

                        addMessageOnScreen(tmpMessage);
                    }
                }
            }
        },
        mOnVipChanged = new IEventsListener()
        {
            @Override
            public void invoke(Object... params)
            {
                if (!mIsDead)
                {
                    // A VIP change needs no data reload, only a redraw of the existing rows.
                    mChatUI.refreshMessages();
                }
            }
        },
        mOnMsgAdded = new IEventsListener()
        {
            @Override
            public void invoke(Object... params)
            {
                // While paused, nothing is taken out of MessageManager, so mOnAppResumed can pick
                // those messages up later.
                if (!mIsDead && !AppStateManager.getAppIsPaused())
                {
                    List<String> tmpUserIDs = (ArrayList<String>) params[0];

                    // Acts only when the partner is among the notified IDs. removeMessages pulls
                    // the partner's queued messages out of MessageManager, and null means none
                    // were waiting.
                    if (tmpUserIDs.indexOf(mPartnerInfo.mUserID) > -1)
                    {
                        List <MessageObject> tmpMessages = MessageManager.getInstance().removeMessages(mPartnerInfo.mUserID);

                        if (tmpMessages != null)
                        {
                            addMultipleMessagesOnScreen(tmpMessages);
                        }
                    }

                    tmpUserIDs.clear();
                }
            }
        };
    //endregion

    private final Object mMessagesArrayLock = new Object();
    /**
     * Set once by stopAndDestruct; every method and callback here checks it first so that
     * callbacks arriving after teardown return early.
     */
    private boolean mIsDead = false;
    /**
     * True when a send may start; sendMessage clears it and the handler sets it back 500 ms later.
     */
    private boolean mTimerFlag = true;

    /**
     * Marks the partner as ChatManager's current chat user before building the UI; stopAndDestruct
     * resets that value to an empty string.
     */
    public ChatModel(UserInfo partnerInfo, Class caller)
    {
        ChatManager.mCurrentUserID = partnerInfo.mUserID;

        mPartnerInfo = partnerInfo;
        mCaller = caller;

        initChatUI();
    }

    @Override
    public ObjectUI getUI ()
    {
        return mChatUI;
    }

    private void initChatUI ()
    {
        if (!mIsDead)
        {
            mChatUI = new ChatUI(mPartnerInfo);

            addEvents();
        }
    }

    /**
     * UI_ADDED, ON_SEND_CLICKED and APP_RESUMED are registered at once. The message, history and
     * VIP listeners and the back action wait for UI_ADDED, because loading messages ends in
     * ChatUI.setData, which needs the list view that ChatUI creates just before it dispatches that
     * event.
     */
    private void addEvents ()
    {
        if (!mIsDead)
        {
            mChatUI.addEvent(ChatUI.UI_ADDED, new IEventsListener()
            {
                @Override
                public void invoke(Object... params)
                {
                    if (!mIsDead)
                    {
                        MessageManager.getInstance().addEvent("MSGMGR_MESSAGE_ADDED", mOnMsgAdded);

                        // History comes back in a callback. Queued unread messages are appended to
                        // it so that both are sorted and shown in one pass.
                        HistoryManager.getHistory(mPartnerInfo.mUserID, new ITypedListener<List<MessageObject>>()
                        {
                            @Override
                            public void onCall(List<MessageObject> history)
                            {
                                if (!mIsDead)
                                {
                                    List <MessageObject> tmpMessages = MessageManager.getInstance().removeMessages(mPartnerInfo.mUserID);

                                    if (tmpMessages != null)
                                    {
                                        history.addAll(tmpMessages);
                                        tmpMessages.clear();
                                    }

                                    addMultipleMessagesOnScreen(history);
                                }
                            }
                        });

                        BackStackManager.setBackAction(ChatUI.class, new IListener()
                        {
                            @Override
                            public void onCall (Object... objects)
                            {
                                if (!mIsDead)
                                {
                                    // Back returns to the game view when the chat was opened from
                                    // ScoreModelNew, otherwise to the messages list.
                                    if (mCaller.equals(ScoreModelNew.class))
                                    {
                                        UserSpaceManager.getManager().showGameView();
                                    }
                                    else
                                    {
                                        UserSpaceManager.getManager().showMessagesList();
                                    }
                                }
                            }
                        });

                        HistoryManager.addEvent("ON_HISTORY_MESSAGE_ADDED", mOnHistoryChanged);
                        GlobalEventDispatcher.getInstance().addEvent("VIP_EVENT", mOnVipChanged);

                        SystemNotifyManager.cancelNotify(42309982);
                    }
                }
            });

            mChatUI.addEvent(ChatUI.ON_SEND_CLICKED, new IEventsListener()
            {
                @Override
                public void invoke(Object... params)
                {
                    if (!mIsDead)
                    {
                        sendMessage();
                    }
                }
            });

            AppStateManager.addEvent("APP_RESUMED", mOnAppResumed);
        }
    }

    /**
     * Adds a batch to the shown list, re-sorts, hands the whole list to the UI and saves it as the
     * partner's history. The passed list is emptied afterwards, so callers must not reuse its
     * contents.
     */
    private void addMultipleMessagesOnScreen(List<MessageObject> messagesArray)
    {
        if (!mIsDead)
        {
            synchronized (mMessagesArrayLock)
            {
                mMessagesOnScreen.addAll(messagesArray);
            }

            messagesArray.clear();

            sortMessages();

            mChatUI.setData(mMessagesOnScreen);

            HistoryManager.saveToHistory(mPartnerInfo.mUserID, mMessagesOnScreen);
        }
    }

    private void sortMessages()
    {
        if (!mIsDead)
        {
            synchronized (mMessagesArrayLock)
            {
                // Sorts oldest first, so the newest message is last, where the list scrolls to.
                // Example: times 300, 100, 200 become 100, 200, 300. Collections.sort is stable,
                // so messages with equal times keep the order in which they were added.
                Collections.sort(mMessagesOnScreen, new Comparator<MessageObject>()
                {
                    @Override
                    public int compare(MessageObject lhs, MessageObject rhs)
                    {
                        int result = 0;

                        if (!mIsDead)
                        {
                            if (lhs.mMsgTime > rhs.mMsgTime)
                            {
                                result = 1;
                            } else if (lhs.mMsgTime == rhs.mMsgTime)
                            {
                                result = 0;
                            } else
                            {
                                result = -1;
                            }
                        }

                        return result;
                    }
                });
            }
        }
    }

    /**
     * Single-message version of addMultipleMessagesOnScreen; it is used for incoming history
     * events and for the local copy of a sent message.
     */
    private void addMessageOnScreen(MessageObject message)
    {
        if (!mIsDead)
        {
            synchronized (mMessagesArrayLock)
            {
                mMessagesOnScreen.add(message);
            }

            sortMessages();

            mChatUI.setData(mMessagesOnScreen);

            HistoryManager.saveToHistory(mPartnerInfo.mUserID, mMessagesOnScreen);
        }
    }

    /**
     * Checks run in order: online, cooldown, non-empty text, then answer length. The first one
     * that fails shows its popup and nothing is sent.
     */
    private void sendMessage ()
    {
        if (!mIsDead)
        {
            if (NetworkManager.isOnline())
            {
                String tmpText = mChatUI.getEnteredText();

                // Only the first press in any 500 ms window goes on; later presses get the
                // not_so_fast popup. The cooldown starts even if the text is then rejected as
                // empty or too short.
                if (mTimerFlag)
                {
                    // block further sends until the delay has passed
                    mTimerFlag = false;

                    if (mHandler != null)
                    {
                        mHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!mIsDead)
                                {
                                    mTimerFlag = true;
                                }
                            }
                        }, 500);
                    }

                    if (tmpText.length() > 0)
                    {
                        String tmpQuestionStr = "";
                        boolean tmpAnswerSent = false;
                        boolean tmpQuestionAnswer = false;
                        boolean tmpShowTooShortHint = false;

                        // Because the list is sorted, the last type-22 message from the partner
                        // found here is the newest, and it becomes the pending question. Any
                        // type-23 message from the local user marks it answered; 23 is also the
                        // type this method gives to answers.
                        for (MessageObject tmpIncomingMsg : mMessagesOnScreen)
                        {
                            if (tmpIncomingMsg.mType == 22 && tmpIncomingMsg.mUserID.equals(mPartnerInfo.mUserID))
                            {
                                tmpQuestionStr = tmpIncomingMsg.mMessage;
                            }
                            else
                            {
                                if (tmpIncomingMsg.mUserID.equals(GeneralInfo.getInstance().getUserID()) && tmpIncomingMsg.mType == 23)
                                {
                                    tmpAnswerSent = true;
                                }
                            }
                        }

                        // An answer is required only when a question exists and no answer has been
                        // sent; then text under 10 characters is refused. Example: "ok" (length 2)
                        // with an open question shows both hint popups and leaves the input
                        // untouched.
                        if (!tmpQuestionStr.equals("") && !tmpAnswerSent)
                        {
                            tmpQuestionAnswer = true;

                            if (tmpText.length() < 10)
                            {
                                tmpShowTooShortHint = true;
                            }
                        }

                        if (!tmpShowTooShortHint)
                        {
                            mChatUI.clearInputField();

                            if (tmpQuestionAnswer)
                            {
                                // The answer is sent as a JSON object with "question" and "answer"
                                // keys instead of plain text.
                                JSONObject tmpAnswer = new JSONObject();
                                tmpAnswer.put("question", tmpQuestionStr);
                                tmpAnswer.put("answer", tmpText);
                                tmpText = tmpAnswer.toString();
                            }

                            // Type 23 marks the message as an answer, so the scan above will see
                            // it as answered on the next send; plain messages use type 2.
                            int i = tmpQuestionAnswer ? 23 : 2;

                            MessageObject tmpMessageObject = new MessageObject();
                            tmpMessageObject.mMessage = tmpText;
                            // The timestamp comes from DateManager's GMT date and is the field
                            // sortMessages orders by.
                            tmpMessageObject.mMsgTime = DateManager.getInstance().getDateGMT().getTime();
                            tmpMessageObject.mUserID = GeneralInfo.getInstance().getUserID();
                            tmpMessageObject.mType = i;

                            // The message is shown and saved locally before the network call, so
                            // it appears at once whatever the send result is.
                            addMessageOnScreen(tmpMessageObject);

                            MessageManager.getInstance().saveToLocalContacts(mPartnerInfo.mUserID, tmpMessageObject.mMsgTime, true);

                            // On success it logs and sends an analytics event; partners for which
                            // SupportHelper.checkIsSupport is true get a different event name.
                            IListener tmpOnSendOk = new IListener()
                            {
                                @Override
                                public void onCall(Object... params)
                                {
                                    if (!mIsDead)
                                    {
                                        if (ArgsUtil.checkFirstElement(params))
                                        {
                                            Out._l("sm_om :: MessageManager OK = " + params[0].toString());
                                        }
                                        else
                                        {
                                            Out._l("sm_om :: MessageManager OK = ");
                                        }

                                        if (SupportHelper.checkIsSupport(mPartnerInfo.mUserID))
                                        {
                                            AnalyticsModule.sendYMStats("\u043e\u0442\u043f\u0440\u0430\u0432_\u0441\u043e\u043e\u0431\u0449_\u0432_\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0443");
                                        }
                                        else
                                        {
                                            AnalyticsModule.sendYMStats("\u043e\u0442\u043f\u0440\u0430\u0432_\u0441\u043e\u043e\u0431\u0449");
                                        }
                                    }
                                }
                            };

                            // On failure it only logs; the message added above stays on screen and
                            // in history.
                            IErrorListener tmpOnSendErr = new IErrorListener()
                            {
                                @Override
                                public void onError(Object... params)
                                {
                                    if (!mIsDead)
                                    {
                                        if (ArgsUtil.checkFirstElement(params))
                                        {
                                            Out._l("sm_om :: MessageManager ERR = " + params[0].toString());
                                        }
                                        else
                                        {
                                            Out._l("sm_om :: MessageManager ERR = ");
                                        }
                                    }
                                }
                            };

                            MessageManager.getInstance().sendMessage(tmpText, mPartnerInfo.mUserID, i, tmpOnSendOk, tmpOnSendErr);
                        }
                        else
                        {
                            // A rejected short answer shows two popups, one after the other.
                            UI.showPopupByID(R.string.short_answer);

                            UI.showPopupByID(R.string.good_answer);
                        }
                    }
                    else
                    {
                        UI.showPopupByID(R.string.you_must_type_a_msg);
                    }
                }
                else
                {
                    UI.showPopupByID(R.string.not_so_fast);
                }
            }
            else
            {
                UI.showPopupByID(R.string.no_internet_check_connection);
            }
        }
    }

    @Override
    public boolean canShowLike()
    {
        return false;
    }

    /**
     * The mIsDead check lets repeated calls do nothing.
     */
    @Override
    public void stopAndDestruct()
    {
        if (!mIsDead)
        {
            Out._l("sm_sd :: ChatModel :: stopAndDestruct ");

            ChatManager.mCurrentUserID = "";

            // The flag is set before anything is released, so callbacks that fire during teardown
            // return early instead of using nulled fields.
            mIsDead = true;

            BackStackManager.clearBackAction(ChatUI.class);

            if (mChatUI != null)
            {
                mChatUI.stopAndDestruct();
                mChatUI = null;
            }

            if (mMessagesOnScreen != null)
            {
                mMessagesOnScreen.clear();
                mMessagesOnScreen = null;
            }

            if (mHandler != null)
            {
                // Drops any pending cooldown reset so it cannot run on a destroyed model.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            if (mOnMsgAdded != null)
            {
                MessageManager.getInstance().removeEvent("MSGMGR_MESSAGE_ADDED", mOnMsgAdded);
                mOnMsgAdded = null;
            }

            mCaller = null;
            mPartnerInfo = null;
            mTimerFlag = true;

            // Each listener registered in addEvents is removed here so the managers stop calling
            // this object.
            GlobalEventDispatcher.getInstance().removeEvent("VIP_EVENT", mOnVipChanged);

            HistoryManager.removeEvent("ON_HISTORY_MESSAGE_ADDED", mOnHistoryChanged);

            AppStateManager.removeEvent("APP_RESUMED", mOnAppResumed);

            mOnVipChanged = null;
            mOnHistoryChanged = null;
            mOnAppResumed = null;
            mOnMsgAdded = null;

            System.gc();
        }
    }
}
