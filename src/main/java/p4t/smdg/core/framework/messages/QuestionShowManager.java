/*
 * Shows another user's stored question to the current user after a random delay, and sends the
 * current user's own question to a chat partner. For a current user whose gender value is 2,
 * checkLikedForQuestion loads the other user from the server and, if that user has a question and
 * no timer exists for them yet, schedules showQuestion. showQuestion asks the server with
 * "proj.sm.qsnCheck" whether the question was viewed, marks it with "proj.sm.qsnViewed", and only
 * then adds it as a type-22 message. For gender value 1, sendQuestionIfNeed runs qsnCheck, then
 * "proj.sm.qsnAsked", then sends the question. The static map and flag are shared across all
 * calls.
 */
package p4t.smdg.core.framework.messages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.DateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.Strings;

public class QuestionShowManager {

    /**
     * Set to true before the first timer is scheduled and never reset here, so every delay, the
     * first one included, takes the non-VIP "liked" branch of getTimeoutPeriod.
     */
    private static boolean questionWomanLiked = false;
    /**
     * Created lazily on the gender-2 path. Entries are added per scheduled user ID and never
     * removed, so each user ID is scheduled at most once while the class is loaded.
     */
    private static Map<String, Timer> shows_dict = null;

    public static void checkLikedForQuestion(final String userID) {
        if (UserInfoManager.getInstance().getUserInfo().mGender == 2) {
            if (shows_dict == null) {
                shows_dict = new HashMap<String, Timer>();
            }

            UserInfoManager.getInstance().loadUsersInfoOurServers(userID, new ITypedListener<List<UserInfo>>() {
                @Override public void onCall(List<UserInfo> usersArray) {
                    // An empty result does nothing, and only the first returned user is used.
                    if (usersArray.size() > 0) {
                        UserInfo tmpUserInfo = usersArray.get(0);

                        if (Strings.notNullOrZeroLen(tmpUserInfo.mQuestion) && shows_dict.get(userID) == null) {
                            questionWomanLiked = true;
                            showQuestionWithTimeout(tmpUserInfo);
                        }
                    }
                }
            }, new IErrorListener() {
                // On failure no timer and no map entry are created, so a later call for the same
                // ID can try again.
                @Override public void onError(Object... args) {
                    GeneralInfo.getInstance().sendWarning(
                            new Exception("QuestionShowManager :: user have wrong user (userID) :" + userID), false
                    );
                }
            });
        }
    }

    private static void showQuestionWithTimeout(final UserInfo userInfo) {
        long tmpPeriod = getTimeoutPeriod();

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override public void run() {
                try {
                    showQuestion(userInfo);
                } finally {
                    // Cancelling in finally lets the timer's thread end even if showQuestion
                    // throws. The cancelled timer stays in the map and still blocks rescheduling.
                    timer.cancel();
                }
            }
        };
        timer.schedule(timerTask, tmpPeriod);
        shows_dict.put(userInfo.mUserID, timer);
    }

    private static long getTimeoutPeriod() {

        // -1 means "no delay chosen", which keeps a real draw of 0 separate from the 30-second
        // fallback.
        long tmpPeriod = -1;

        if (GeneralInfo.getInstance().getVIPseconds() > 0) {
            // VIP users get 0 to 40 s; for example, a random value of 0.5 gives round(20) = 20,
            // and then 20000 ms.
            tmpPeriod = Math.round(Math.random() * 40);
        } else {
            if (!questionWomanLiked) {
                tmpPeriod = 10 + Math.round(Math.random() * 30);
            } else {
                // A separate draw hits 1 with probability one third, giving 40 to 70 s. Otherwise
                // the value stays -1 and the fallback gives 30000 ms.
                if (Math.floor(Math.random() * 3) == 1) {
                    tmpPeriod = 40 + Math.round(Math.random() * 30);
                }
            }
        }

        if (tmpPeriod > -1) {
            tmpPeriod = tmpPeriod * 1000;
        } else {
            tmpPeriod = 30 * 1000;
        }

        return tmpPeriod;
    }

    public static void showQuestion(final UserInfo userInfo) {
        // Reads the locally cached copy rather than the object passed in, so a question cleared
        // locally after scheduling is not shown. The literal text "null" counts as no question.
        final UserInfo tmpUserInfo = UserInfoManager.getInstance().getLocalUserInfo(userInfo.mUserID);

        if (tmpUserInfo != null &&
            Strings.notNullOrZeroLen(tmpUserInfo.mQuestion) &&
            !tmpUserInfo.mQuestion.equalsIgnoreCase("null")) {

            IListener tmpOnOk = new IListener() {
                @Override
                public void onCall(Object... args) {
                    // Any value other than "true" (ignoring case) counts as not yet viewed.
                    boolean tmpIsQuestionViewed = Boolean.parseBoolean(args[0].toString());

                    // Checks the question again because the cached object may have been cleared
                    // while the server request was pending.
                    if(!tmpIsQuestionViewed
                        && Strings.notNullOrZeroLen(tmpUserInfo.mQuestion)
                        && !tmpUserInfo.mQuestion.equalsIgnoreCase("null")) {

                        final MessageObject tmpQuestionFromGirl = new MessageObject();
                        tmpQuestionFromGirl.mMessage = tmpUserInfo.mQuestion;
                        tmpQuestionFromGirl.mUserID = tmpUserInfo.mUserID;
                        tmpQuestionFromGirl.mType = 22;
                        tmpQuestionFromGirl.mMsgTime = DateManager.getInstance().getDateGMT().getTime();

                        // The question is cleared locally before the server call. If qsnViewed
                        // fails, it is gone locally and no message is added.
                        clearQuestionFromUserInfo(tmpUserInfo);

                        AmfInterface.getInstance().requestToServer("proj.sm.qsnViewed", new IListener() {
                            @Override
                            public void onCall(Object... args) {
                                MessageManager.getInstance().addMessage(tmpQuestionFromGirl);
                            }
                        }, new IErrorListener() {
                            @Override
                            public void onError(Object... args) {
                                Out._l("sm_qsm :: QuestionShowManager :: AmfRequests.QUESTION_VIEWED saving Error");
                            }
                        }, tmpUserInfo.mUserID);
                    }
                }
            };
            IErrorListener tmpOnErr = new IErrorListener() {
                @Override
                public void onError(Object... args) {
                    Out._l("sm_qsm :: QuestionShowManager :: ERROR ");
                }
            };
            // Arguments are the other user's ID and then the current user's ID, the reverse of the
            // order in sendQuestionIfNeed.
            AmfInterface.getInstance().
                    requestToServer("proj.sm.qsnCheck", tmpOnOk, tmpOnErr, tmpUserInfo.mUserID, UserInfoManager.getInstance().getUserInfo().mUserID);
        }
    }

    public static void clearQuestionFromUserInfo(UserInfo userInfo) {
        // The change is stored only when clearQuestion reports a change; null input is ignored.
        if (userInfo != null && userInfo.clearQuestion()) {
            UserInfoManager.getInstance().setLocalUsersInfo(userInfo);
        }
    }

    public static void sendQuestionIfNeed(final String userID) {
        if(Strings.notNullOrZeroLen(userID)){
            final UserInfo tmpInfo = UserInfoManager.getInstance().getUserInfo();

            if (tmpInfo.mGender == 1) {
                if (Strings.notNullOrZeroLen(tmpInfo.mQuestion)) {
                    // check is question asked
                    AmfInterface.getInstance().requestToServer("proj.sm.qsnCheck", new IListener() {
                        @Override
                        public void onCall(final Object... args) {

                            // Expects the first callback argument to be a String holding a
                            // boolean.
                            if (args != null && args[0] != null) {
                                boolean tmpQuestionIsAsked = Boolean.parseBoolean((String) args[0]);

                                // Runs only when the server says the question has not been asked
                                // of this user. qsnAsked has no error listener, so a failure there
                                // sends nothing.
                                if (!tmpQuestionIsAsked) {
                                    // mark question asked
                                    AmfInterface.getInstance().requestToServer("proj.sm.qsnAsked", new IListener() {
                                        @Override
                                        public void onCall(Object... args) {
                                            // send question as message
                                            IListener tmpOnOk = new IListener() {
                                                @Override
                                                public void onCall(Object... args) {
                                                    Out._l("", "sm_level1", "", "QuestionShowManager :: showQuestion() :: AmfRequests.SEND_MSG saving OK!");
                                                }
                                            };
                                            IErrorListener tmpOnErr = new IErrorListener() {
                                                @Override
                                                public void onError(Object... args) {
                                                    Out._l("", "sm_level1", "", "QuestionShowManager :: showQuestion() :: AmfRequests.SEND_MSG saving Error!");
                                                }
                                            };

                                            // Sends the current user's own question to the target
                                            // user as type 22, the same type used when showing a
                                            // received question. The results are only logged.
                                            MessageManager.getInstance().sendMessage(tmpInfo.mQuestion, userID, 22, tmpOnOk, tmpOnErr);
                                        }
                                    }, null, userID);
                                }
                            }
                        }

                    }, null, tmpInfo.mUserID, userID);

                }
            }
        }else{
            // A null or empty ID only raises a warning; no request is made.
            GeneralInfo.getInstance().sendWarning(new Exception("NULL USER ID in sendQuestionIfNeed"), false);
        }

    }
}
