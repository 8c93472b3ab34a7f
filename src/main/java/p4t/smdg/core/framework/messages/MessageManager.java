/*
 * Receives chat, payment and like messages, routes each by type, and sends outgoing chat messages.
 * Incoming chat texts are translated through TranslateManager before being stored in
 * LocalMessages. Single messages go through addMessage; batches from the offline-message request
 * go through addMultipleMessages, which groups them by sender and issues one translation call per
 * sender. LocalMessages events are re-dispatched under this manager's own event names. Once
 * stopAndDestruct sets mIsDead, public calls become no-ops or return null/0, and pending callbacks
 * discard their results.
 */
package p4t.smdg.core.framework.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.DateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.server.sf.InfoObject;
import p4t.smdg.core.framework.server.sf.Responder;
import p4t.smdg.core.framework.server.sf.SFInterface;
import p4t.smdg.core.framework.server.sf.SFTransObject;
import p4t.smdg.core.framework.translate.TranslateManager;
import p4t.smdg.core.framework.utils.ArgsUtil;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.incoming_like.LikeManager;

public class MessageManager extends EventDispatcher implements IDestructible {
    /**
     * sendMessage compares outgoing text against this value ignoring case; a match has its first
     * letter upper-cased, so "null" is sent as "Null".
     */
    private static final String BUGGY_FOR_SMARTFOX_MESSAGE = "null";

    /**
     * Created lazily by getInstance; no other code here assigns or clears it.
     */
    private static MessageManager mInstance = null;

    /**
     * MSGMGR_MESSAGE_ADDED carries the added message as its argument, REMOVED and LOADED carry
     * none, and PAYMENT_MESSAGES_LOADED carries a List of payment message texts.
     */
    public static final String MSGMGR_MESSAGE_ADDED = "MSGMGR_MESSAGE_ADDED";
    public static final String MSGMGR_MESSAGE_REMOVED = "MSGMGR_MESSAGE_REMOVED";
    public static final String MSGMGR_MESSAGES_LOADED = "MSGMGR_MESSAGES_LOADED";
    public static final String MSGMGR_PAYMENT_MESSAGES_LOADED = "MSGMGR_PAYMENT_MESSAGES_LOADED";

    /**
     * The instance is created on the first call and then reused; the constructor subscribes to
     * LocalMessages at that moment.
     */
    public static MessageManager getInstance() {
        if (mInstance == null) {
            mInstance = new MessageManager();
        }
        return mInstance;
    }

    private MessageManager() {
        super();
        if (!mIsDead) {
            addLocalMessagesEvents();
        }
    }

    /**
     * Forwards LocalMessages events to this dispatcher's listeners; only MESSAGE_ADDED passes a
     * payload along, its first argument.
     */
    private void addLocalMessagesEvents() {
        LocalMessages.getInstance().addEvent("MESSAGE_ADDED", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                MessageManager.this.dispatchEvent(MSGMGR_MESSAGE_ADDED, obj[0]);
            }
        });

        LocalMessages.getInstance().addEvent("MESSAGE_REMOVED", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                MessageManager.this.dispatchEvent(MSGMGR_MESSAGE_REMOVED);
            }
        });

        LocalMessages.getInstance().addEvent("MESSAGES_LOADED", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                MessageManager.this.dispatchEvent(MSGMGR_MESSAGES_LOADED);
            }
        });
    }

    /**
     * Only forwards to LocalMessages; the event forwarding is already set up by the constructor.
     */
    public void init() {
        if (!mIsDead) {
            LocalMessages.getInstance().init();
        }
    }

    /**
     * Stores the message directly, with no translation, no type routing and no mIsDead check; a
     * null message is ignored.
     */
    public synchronized void addMessageAsIs(final MessageObject message) {
        if (message != null) {
            LocalMessages.getInstance().addMessage(message);
        }
    }

    /**
     * The message must not be null, because it is logged before any check. Chat types are stored,
     * likes go to LikeManager, and any other type is dropped.
     */
    public synchronized void addMessage(final MessageObject message) {
        if (mIsDead) {
            return;
        }
        Out._l("sm_msg :: MessageManager :: addMessage = " + message.toString());

        if (LocalMessages.getInstance().isMsgForChat(message.mType)) {
            // Only these three types are translated; other chat types are stored untranslated,
            // apart from payment messages.
            if ((message.mType == MessageType.INSTANT_MESSAGE) || (message.mType == MessageType.QUESTION) || (message.mType == MessageType.QUESTION_ANSWER)) {
                String tmpTextToTranslate = message.mMessage;
                // A QUESTION_ANSWER body is a JSON object, and only its "answer" field is
                // translated; an empty body is passed to the translator as is.
                if ((message.mType == MessageType.QUESTION_ANSWER) && (Strings.notNullOrZeroLen(tmpTextToTranslate))) {
                    JSONObject tmpJsonObject = JSONObject.fromObject(tmpTextToTranslate);
                    tmpTextToTranslate = SMJsonObject.optSafeString(tmpJsonObject, ANSWER_KEY);
                    tmpJsonObject.clear();
                }
                TranslateManager.getInstance().translate(tmpTextToTranslate, message.mUserID, new ITypedListener<String>() {
                    @Override
                    public void onCall(final String tmpMsg) {
                        if (MessageManager.this.mIsDead == false) {
                            message.mTranslatedMessage = tmpMsg;
                            // Rebuilds the JSON from the original body and replaces "answer" with
                            // the translation, so mTranslatedMessage holds the whole JSON; for
                            // example {"answer":"hi"} becomes {"answer":"<translated hi>"}.
                            if (message.mType == MessageType.QUESTION_ANSWER) {
                                JSONObject tmpJsonObject = JSONObject.fromObject(message.mMessage);
                                tmpJsonObject.put(ANSWER_KEY, tmpMsg);
                                message.mTranslatedMessage = tmpJsonObject.toString();
                                tmpJsonObject.clear();
                            }
                            LocalMessages.getInstance().addMessage(message);
                        }
                    }
                }, new IErrorListener() {
                    @Override
                    public void onError(Object... args) {
                        // On translation failure the message is still stored, with
                        // mTranslatedMessage left as it was.
                        if (MessageManager.this.mIsDead == false) {
                            LocalMessages.getInstance().addMessage(message);
                        }
                    }
                });
            } else if (message.mType == MessageType.PAYMENT_MSG) {
                // Payment messages are not stored; their text is dispatched as a one-element list,
                // matching the list the batch path sends.
                List<String> tmpListForPayment = new ArrayList<String>();
                tmpListForPayment.add(message.mMessage);
                dispatchEvent(MSGMGR_PAYMENT_MESSAGES_LOADED, tmpListForPayment);
            } else {
                LocalMessages.getInstance().addMessage(message);
            }
        } else if (LikeManager.getInstance().isLike(message.mType)) {
            // A like is passed on as sender, time and type only; the message text is not kept.
            LikeManager.getInstance().addLike(message.mUserID, message.mMsgTime, message.mType);
        }
    }

    /**
     * Groups messages by sender and translates each sender's chat texts in one call. The results
     * are flushed into LocalMessages once, after every translation call has answered or failed. If
     * no call was made, the flush happens directly at the end instead.
     */
    private synchronized void addMultipleMessages(List<MessageObject> messagesArray) {
        if (mIsDead) {
            return;
        }
        final Map<String, List<MessageObject>> tmpMessagesMap = this.sortMessagesForBulkTranslation(messagesArray);
        // The caller's list is emptied here; the messages now live only in the per-sender lists.
        messagesArray.clear();
        Set<Map.Entry<String, List<MessageObject>>> tmpSet = tmpMessagesMap.entrySet();
        Iterator<Map.Entry<String, List<MessageObject>>> tmpSetIterator = tmpSet.iterator();
        final List<MessageObject> tmpTotalTextMsg = new ArrayList<MessageObject>();
        final List<Boolean> tmpTranslationCalledCount = new ArrayList<Boolean>(); // по сути, счетчик активных операций, не булевый флаг.
        // Gains an element when any translation call is made; the final block uses it to tell
        // whether the asynchronous callbacks will do the flush.
        final List<Boolean> tmpWasTranslationCalledFlag = new ArrayList<Boolean>(1);
        final List<String> tmpListForPayment = new ArrayList<String>();
        final List<JSONObject> tmpLikes = new ArrayList<JSONObject>();
        while (tmpSetIterator.hasNext()) {
            Map.Entry<String, List<MessageObject>> tmpElement = tmpSetIterator.next();
            final String tmpUserId = tmpElement.getKey();
            final List<MessageObject> tmpList = tmpElement.getValue();
            final List<MessageObject> tmpListForTranslate = new ArrayList<MessageObject>();
            final List<MessageObject> tmpNotChatMessages = new ArrayList<MessageObject>();
            for (MessageObject tmpMsgObj : tmpList) {
                // Payment and like messages are collected into batch lists and removed from the
                // sender's list. Types that are neither chat, payment nor like stay in tmpList and
                // are later stored untranslated.
                if ((tmpMsgObj.mType != MessageType.INSTANT_MESSAGE) && (tmpMsgObj.mType != MessageType.QUESTION) && (tmpMsgObj.mType != MessageType.QUESTION_ANSWER)) {
                    if (tmpMsgObj.mType == MessageType.PAYMENT_MSG) {
                        tmpListForPayment.add(tmpMsgObj.mMessage);
                        tmpNotChatMessages.add(tmpMsgObj);
                    } else if (LikeManager.getInstance().isLike(tmpMsgObj.mType)) {
                        final JSONObject tmpJO = new JSONObject();
                        tmpJO.put("id", tmpMsgObj.mUserID);
                        tmpJO.put("ts", tmpMsgObj.mMsgTime);
                        tmpJO.put("type", tmpMsgObj.mType);
                        tmpLikes.add(tmpJO);
                        tmpNotChatMessages.add(tmpMsgObj);
                    }
                } else {
                    tmpListForTranslate.add(tmpMsgObj);
                }
            }
            tmpList.removeAll(tmpNotChatMessages);
            tmpNotChatMessages.clear();
            // tmpTexts[i] is the text for tmpListForTranslate.get(i); the translation callback
            // relies on this index match.
            final String[] tmpTexts = new String[tmpListForTranslate.size()];
            for (int i = 0; i < tmpListForTranslate.size(); i++) {
                MessageObject tmpMsgObj = tmpListForTranslate.get(i);
                if (tmpMsgObj.mType == MessageType.QUESTION_ANSWER) {
                    JSONObject tmpJsonObject = JSONObject.fromObject(tmpMsgObj.mMessage);
                    tmpTexts[i] = SMJsonObject.optSafeString(tmpJsonObject, ANSWER_KEY);
                    tmpJsonObject.clear();
                } else {
                    tmpTexts[i] = tmpMsgObj.mMessage;
                }
            }

            // Called when a sender's batch is done. It adds that sender's remaining messages to
            // the shared total and, for translated batches, takes one entry off the pending
            // counter. The total is flushed only when the counter reaches zero.
            final ITypedListener<Boolean> tmpOnProcessMsgEnd = new ITypedListener<Boolean>() {
                @Override
                public void onCall(Boolean byTranslation) {
                    if (MessageManager.this.mIsDead == false) {
                        tmpListForTranslate.clear();
                        tmpTotalTextMsg.addAll(tmpList);
                        if (byTranslation) {
                            if (tmpTranslationCalledCount.size() > 0) {
                                tmpTranslationCalledCount.remove(0);
                            }
                            if ((tmpTranslationCalledCount.size() == 0) && (tmpTotalTextMsg.size() > 0)) {
                                LocalMessages.getInstance().addMultipleMessages(tmpTotalTextMsg);
                            }
                        }
                    }
                }
            };

            // Senders with no chat texts skip translation and call the end handler with false,
            // which collects their messages without flushing.
            if (tmpTexts.length > 0) {
                int tmpTotalTextsLen = 0;
                for (String stroka : tmpTexts) {
                    tmpTotalTextsLen = tmpTotalTextsLen + stroka.length();
                }
                // Texts over 10000 characters in total only raise a warning; the translation is
                // still requested.
                if (tmpTotalTextsLen > 10000) {
                    final Exception tmpException = new Exception("Total texts length for translate is more than 10000 !");
                    GeneralInfo.getInstance().sendWarning(tmpException, true);
                }
                // The counter is raised before translate is called, so a callback that runs at
                // once still finds a matching entry to remove.
                tmpTranslationCalledCount.add(true);
                tmpWasTranslationCalledFlag.add(true);
                TranslateManager.getInstance().translate(tmpTexts, tmpUserId, new ITypedListener<String[]>() {
                    @Override
                    public void onCall(final String[] tmpTranslatedTexts) {
                        if (MessageManager.this.mIsDead == false) {
                            for (int i = 0; i < tmpListForTranslate.size(); i++) {
                                MessageObject tmpMsgObj = tmpListForTranslate.get(i);
                                // Assumes the translator returns one string per input text, in the
                                // same order.
                                tmpMsgObj.mTranslatedMessage = tmpTranslatedTexts[i];
                                if (tmpMsgObj.mType == MessageType.QUESTION_ANSWER) {
                                    JSONObject tmpJsonObject = JSONObject.fromObject(tmpMsgObj.mMessage);
                                    tmpJsonObject.put(ANSWER_KEY, tmpTranslatedTexts[i]);
                                    tmpMsgObj.mTranslatedMessage = tmpJsonObject.toString();
                                    tmpJsonObject.clear();
                                }
                            }
                            tmpOnProcessMsgEnd.onCall(true);
                        }
                    }
                }, new IErrorListener() {
                    @Override
                    public void onError(Object... args) {
                        if (MessageManager.this.mIsDead == false) {
                            // On error the sender's messages still count as done and are stored
                            // untranslated.
                            tmpOnProcessMsgEnd.onCall(true);
                        }
                    }
                });
            } else {
                tmpOnProcessMsgEnd.onCall(false);
            }
        }
        // All payment texts from the batch are dispatched together in one event rather than one
        // per message.
        if (tmpListForPayment.size() > 0) {
            dispatchEvent(MSGMGR_PAYMENT_MESSAGES_LOADED, tmpListForPayment);
        }
        LikeManager.getInstance().addLikes(tmpLikes);
        // Flushes here only if no translation call was made; otherwise the last translation
        // callback stores the total.
        if ((tmpWasTranslationCalledFlag.size() == 0) && (tmpTotalTextMsg.size() > 0)) {
            LocalMessages.getInstance().addMultipleMessages(tmpTotalTextMsg);
            tmpWasTranslationCalledFlag.clear();
        }
    }

    /**
     * Builds a map from mUserID to that sender's messages in their original order; the order of
     * senders is not defined, and a null mUserID becomes its own key.
     */
    private Map<String, List<MessageObject>> sortMessagesForBulkTranslation(List<MessageObject> messagesArray) {
        if (mIsDead) {
            return null;
        }
        final Map<String, List<MessageObject>> tmpMessagesMap = new HashMap<String, List<MessageObject>>();
        for (MessageObject tmpMessageObject : messagesArray) {
            String tmpUserId = tmpMessageObject.mUserID;
            List<MessageObject> tmpList = tmpMessagesMap.get(tmpUserId);
            if (tmpList == null) {
                tmpList = new ArrayList<MessageObject>();
                tmpMessagesMap.put(tmpUserId, tmpList);
            }
            tmpList.add(tmpMessageObject);
        }
        return tmpMessagesMap;
    }

    public void loadOfflineMessages() {
        if (mIsDead) {
            return;
        }
        final IListener tmpOnOfflineMsgs = new IListener() {
            @Override
            public void onCall(Object... args) {
                if (MessageManager.this.mIsDead == false) {
                    if (ArgsUtil.checkFirstElement(args)) {
                        try {
                            Out._l("sm_msg :: MessageManager :: onCall args = " + args[0].toString());
                            final JSONArray tmpServerData = JSONArray.fromObject(args[0].toString());
                            if (tmpServerData.size() > 0) {
                                List<MessageObject> tmpMessages = new ArrayList<MessageObject>();
                                for (int i = 0; i < tmpServerData.size(); i++) {
                                    final JSONObject tmpMsg = tmpServerData.getJSONObject(i);
                                    final String tmpUserId = SMJsonObject.optSafeString(tmpMsg, "sUID");
                                    MessageObject tmpMessageObject = new MessageObject();
                                    tmpMessageObject.mUserID = tmpUserId;
                                    tmpMessageObject.mMessage = SMJsonObject.optSafeString(tmpMsg, "msg");
                                    // The server gives seconds and MessageObject keeps
                                    // milliseconds, so an sUTC of 1700 becomes 1700000.
                                    tmpMessageObject.mMsgTime = tmpMsg.optLong("sUTC") * 1000;
                                    tmpMessageObject.mType = tmpMsg.optInt("type");
                                    String tmpLang = SMJsonObject.optSafeString(tmpMsg, "lang");
                                    // A missing or empty "lang" falls back to the device locale.
                                    if (Strings.notNullOrZeroLen(tmpLang) == false) {
                                        tmpLang = GeneralInfo.getInstance().getLocale();
                                    }
                                    tmpMessageObject.mLang = tmpLang;
                                    tmpMessages.add(tmpMessageObject);
                                }
                                // One message takes the single-message path; two or more take the
                                // batch path.
                                if (tmpMessages.size() > 0) {
                                    if (tmpMessages.size() == 1) {
                                        addMessage(tmpMessages.get(0));
                                    } else {
                                        addMultipleMessages(tmpMessages);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (MessageManager.this.mIsDead == false) {
                                if ((args.length > 0) && (args[0] != null)) {
                                    Out._l("sm_msg :: loadOfflineMessages :: Exception :: tmpServerData =  " + args[0].toString());
                                } else {
                                    Out._l("sm_msg :: loadOfflineMessages :: Exception :: tmpServerData =  NO ARGS");
                                }
                                Out.err(e);
                            }
                        }
                    }
                }
            }
        };
        // Asks the server for stored offline messages and handles the reply in tmpOnOfflineMsgs; a
        // request error is only logged.
        AmfInterface.getInstance().requestToServer("proj.notify.getOM", tmpOnOfflineMsgs, new IErrorListener() {
            @Override
            public void onError(Object... args) {
                if (MessageManager.this.mIsDead == false) {
                    if ((args != null) && (args.length > 0) && (args[0] != null)) {
                        Out._l("sm_msg :: loadOfflineMessages :: Exception :: tmpServerData =  " + args[0].toString());
                    } else {
                        Out._l("sm_msg :: loadOfflineMessages :: Exception :: tmpServerData =  NO ARGS");
                    }
                }
            }
        });
    }

    /**
     * These accessors forward to LocalMessages and return null or 0 once this manager is dead.
     */
    public ArrayList<MessageObject> removeMessages(String userID) {
        return mIsDead ? null : LocalMessages.getInstance().removeMessages(userID);
    }

    public ArrayList<MessageObject> readMessages(String userID) {
        return mIsDead ? null : LocalMessages.getInstance().readMessages(userID);
    }

    public int getMessagesCount() {
        return mIsDead ? 0 : LocalMessages.getInstance().getMessagesCount();
    }

    public void saveToLocalContacts(String userID, long msgTime, boolean needSave) {
        if (!mIsDead) {
            LocalMessages.getInstance().saveToLocalContacts(userID, msgTime, needSave);
        }
    }

    public void readLocalContacts(ITypedListener<Map<String, Long>> listener) {
        if (!mIsDead) {
            LocalMessages.getInstance().readLocalContacts(listener);
        }
    }

    public void readUsersWithMessages(ITypedListener<ArrayList<MessagesInfoItem>> listener) {
        if (!mIsDead) {
            LocalMessages.getInstance().readUsersWithMessages(listener);
        }
    }

    public List<MessagesInfoItem> getMultipleUserMessagesInfo(List<String> usersIDs) {
        return mIsDead ? null : LocalMessages.getInstance().getMultipleUserMessagesInfo(usersIDs);
    }

    public MessagesInfoItem getUserMessagesInfo(String userID) {
        return mIsDead ? null : LocalMessages.getInstance().getUserMessagesInfo(userID);
    }

    private static final String ANSWER_KEY = "answer";

    /**
     * Same as the six-argument form without saving to history.
     */
    public void sendMessage(final String message, final String toUserId, final int messageType, final IListener onOkListener, final IErrorListener onErrListener) {
        if (!mIsDead) {
            sendMessage(message, toUserId, messageType, false, onOkListener, onErrListener);
        }
    }

    /**
     * Sends to the live message server and reports the outcome through the listeners. It also
     * sends an unacknowledged copy to proj.messages.sendMsg and, optionally, records the message
     * in local history.
     */
    public void sendMessage(final String message, final String toUserId, final int messageType, final boolean needSaveToHistory, final IListener onOkListener, final IErrorListener onErrListener) {
        if (mIsDead) {
            return;
        }
        InfoObject tmoInfoObject = new InfoObject();
        tmoInfoObject.setUserID(GeneralInfo.getInstance().getUserID());
        String tmpMessage;
        // substring(0, 1) is only reached when the text case-insensitively equals "null", so it is
        // never empty here.
        if ((message != null) && (message.equalsIgnoreCase(BUGGY_FOR_SMARTFOX_MESSAGE))) {
            tmpMessage = message.substring(0, 1).toUpperCase() + message.substring(1);
        } else {
            tmpMessage = message;
        }
        tmoInfoObject.setMessage(tmpMessage);
        tmoInfoObject.setType(messageType);
        tmoInfoObject.setLang(GeneralInfo.getInstance().getLocale());

        SFTransObject tmpSto = new SFTransObject();
        tmpSto.setEventName("msg");
        tmpSto.setRequestType(SFTransObject.IMS_SERVER);
        tmpSto.setT(toUserId);
        tmpSto.setInfoObject(tmoInfoObject.commit());
        final String plainMessage = tmpMessage;
        Responder tmpMsgResponder = new Responder() {
            @Override
            public void onResult(Object... args) {
                if (MessageManager.this.mIsDead == false) {
                    String tmpResult = args[0].toString();
                    // "OK" means delivered; "OF" leads to storing the message on the server
                    // through proj.notify.addOM; any other reply is reported as an error.
                    if (tmpResult.equalsIgnoreCase("OK")) {
                        onOkListener.onCall();
                    } else if (tmpResult.equalsIgnoreCase("OF")) {
                        try {
                            // The text is JSON-quoted for this request; onOkListener and
                            // onErrListener then receive the addOM outcome.
                            AmfInterface.getInstance().requestToServer("proj.notify.addOM", onOkListener, onErrListener, toUserId, JSONUtils.quote(plainMessage), messageType, true, GeneralInfo.getInstance().getLocale());
                        } catch (Exception e) {
                            if (MessageManager.this.mIsDead == false) {
                                Out.err(e);
                                onErrListener.onError();
                            }
                        }
                    } else {
                        onErrListener.onError();
                    }
                }
            }
        };
        SFInterface.getInstance().sendRequest(tmpSto, tmpMsgResponder);
        // Sent on every call, whatever the live reply, and with no listeners.
        AmfInterface.getInstance().requestToServer("proj.messages.sendMsg", null, null, toUserId, tmpMessage, messageType);

        if (needSaveToHistory) {
            // The history entry stores the current user as sender, keyed under the recipient, and
            // uses GMT time in milliseconds.
            MessageObject tmpMessageToHistory = new MessageObject();
            tmpMessageToHistory.mUserID = GeneralInfo.getInstance().getUserID();
            tmpMessageToHistory.mType = messageType;
            tmpMessageToHistory.mMessage = tmpMessage;
            tmpMessageToHistory.mMsgTime = DateManager.getInstance().getDateGMT().getTime();
            HistoryManager.addToHistory(toUserId, tmpMessageToHistory);
        }
    }

    /**
     * IDestructible implementation
     */

    @Override
    public void stopAndDestruct() {
        // Runs only once; the flag is set first so callbacks arriving during teardown see the
        // manager as dead.
        if (mIsDead == false) {
            mIsDead = true;
            LocalMessages.getInstance().stopAndDestruct();
            super.stopAndDestruct();
        }
    }
}
