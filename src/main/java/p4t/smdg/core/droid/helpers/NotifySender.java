/*
 * Sends a like to another user and decides whether it is a first like or an answer to a like
 * received from them. sendLikeNotify asks needAnswerLike, which reads the history with that user
 * and reports its answer through a callback. That callback records the like on the server through
 * saveLike and sends a system message whose type and text depend on the answer. Once the message
 * is sent, QuestionShowManager is told about the like, while sendQuestionIfNeed runs as soon as
 * the history request has been issued, independent of its callback.
 */
package p4t.smdg.core.droid.helpers;

import java.util.List;

import net.sf.json.JSONObject;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.messages.HistoryManager;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.core.framework.messages.MessageObject;
import p4t.smdg.core.framework.messages.QuestionShowManager;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.utils.ArgsUtil;

public class NotifySender {

    private static void needAnswerLike(final String userID, final ITypedListener<Boolean> listener) {

        HistoryManager.getHistory(userID, new ITypedListener<List<MessageObject>>() {
            @Override
            public void onCall(List<MessageObject> messagesArray) {
                // Example: a history of a type 8 message from userID with text "t", followed by a
                // type 1 message. Scanning from the end skips the type 1, then matches the type 8
                // with "t", so the result is true. A newest match of type 24 whose text is not "t"
                // gives false.
                int tmpMsgType;
                boolean tmpNeed = false;
                // Scans from the last element backwards and stops at the first like from this user
                // (8) or any like answer (24). An empty history gives false.
                for (int i = messagesArray.size() - 1; i >= 0; i--) {
                    MessageObject tmpMsg = messagesArray.get(i);
                    tmpMsgType = tmpMsg.mType;
                    // 8 - лайк от собеседника, 24 - ответ на лайк
                    if ((tmpMsgType == 8 && tmpMsg.mUserID.equals(userID))|| tmpMsgType == 24) {
                        if (tmpMsg.mMessage.equals("t")) {
                            tmpNeed = true;
                        }
                        break;
                    }
                }
                listener.onCall(tmpNeed);
            }
        });
    }

    public static void sendLikeNotify(final String userID) {
        // нужно ли сразу послать ответный лайк?
        needAnswerLike(userID, new ITypedListener<Boolean>() {
            @Override
            public void onCall(Boolean needSendAnswerLike) {
                int tmpNotifyType;
                String tmpMessage;

                // A true answer sends type 24 with the current user's own ID as the text; false
                // sends type 8 with the text "t", which is the same text needAnswerLike looks for.
                if (needSendAnswerLike) {
                    tmpNotifyType = 24;
                    tmpMessage = GeneralInfo.getInstance().getUserID();

                } else {
                    tmpNotifyType = 8;
                    tmpMessage = "t";
                }

                // like tracking on Server (Like History)
                NotifySender.saveLike(userID);

                //send system notification
                MessageManager.getInstance().sendMessage(tmpMessage, userID, tmpNotifyType, true,
                        new IListener() {
                            @Override
                            public void onCall(Object... args) {
                                //лайк отправился
                                QuestionShowManager.checkLikedForQuestion(userID);
                            }
                        }, null
                );
            }
        });

        //получаем список вопросов
        QuestionShowManager.sendQuestionIfNeed(userID);

    }

    private static void saveLike(String userID) {

        // Calls the remote method proj.messages.setLike with userID as its argument; both the
        // success and the error handler only log.
        AmfInterface.getInstance().requestToServer("proj.messages.setLike",
                new IListener() {
                    @Override
                    public void onCall(Object... args) {
                        if (ArgsUtil.checkFirstElement(args))
                            Out._l(this, "sm_level1", args[0].toString(), "RequestHelper :: saveLike() :: OK :: json");
                    }
                },
                new IErrorListener() {
                    @Override
                    public void onError(Object... args) {
                        if (ArgsUtil.checkFirstElement(args)) {
                            try {
                                // The error payload is expected to be a JSONObject; if the cast
                                // fails, the exception is logged and the raw value is printed
                                // through toString instead.
                                Out._l(this, "sm_level1", ((JSONObject) args[0]).toString(), "RequestHelper :: saveLike() :: ERROR :: json");
                            } catch (Exception e) {
                                Out.err(e);
                                Out._l(this, "sm_level1", args[0].toString(), "RequestHelper :: saveLike() :: ERROR :: json");
                            }
                        }
                    }
                },
                userID);
    }
}
