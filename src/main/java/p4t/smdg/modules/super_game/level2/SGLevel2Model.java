/*
 * Runs the second super-game level, in which the player picks up to eight stones from a table
 * within a 60-second countdown. Each pick is sent to the game server at once. When the round ends,
 * the opponent's picks arrive in the server's "endLevel2" event. If no answer comes, or the model
 * was built with needExit, they are emulated locally instead. The opponent's picks are then
 * animated, each stone that is also on the player's field adds a life, and any life leads to level
 * three while none ends the game. All timers share one Handler, and every callback first checks
 * mIsDead, so late posts and events do nothing after stopAndDestruct.
 */
package p4t.smdg.modules.super_game.level2;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.server.sf.SFTransObject;
import p4t.smdg.core.framework.server.sf.event.SFEventDispatcher;
import p4t.smdg.core.framework.server.sf.event.SFEventsListener;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.game.game_toolbar.GameToolbarUI;
import p4t.smdg.modules.super_game.SGInfo;
import p4t.smdg.modules.super_game.SuperGameManager;
import p4t.smdg.modules.super_game.lives_bar.LivesBarModel;
import p4t.smdg.modules.super_game.score_new.ScoreAwardsUI;
import p4t.smdg.modules.wizard.WizardsManager;

public class SGLevel2Model implements IDestructible{

    /** How long to wait for the server answer after the time is over, in milliseconds */
    public static final int SERVER_ANSWER_TIMEOUT = 8000;

    /** Max number of selected stones from the table */
    private final static int STONES_TOTAL = 8;


    /** Wizard tip identifier */
    private final static String WIZARD_TYPE = "LEVEL2_WIZARD";



    /** Table with stones from level two */
    private Level2UI mLevel2UI = null;

    /** Parent class in which this one is shown */
    private SuperGameManager mParentManager = null;

    /** The reference to the object saving everything we need for the game */
    private SGInfo mSGInfo = null;

    /** Main games controls */
    private GameToolbarUI mGameToolbarUI = null;

    /** Timers, used in the whole class */
    private Handler mHandler = null;


    /** Whether the user has to exit at the end of game, or see the opponent`s choice */
    private boolean mNeedExit = false;


    /** Level start time in milliseconds, used to calculate when the level ends */
    private long mActualStartTime = 0;

    /** Chosen stones, which counts to 8*/
    private JSONArray mChosenStonesArray = null;


    /** Stones received from the server */
    private JSONArray mStonesIds = null;


    /** How much time the user should answer*/
    private int TIME_PER_ROUND = 60;


    /** In case the user answered before the end of TIME_PER_ROUND, then time multiplier occurs*/
    private int mMultiplier = 1;

    /** Till this moment the game should finish */
    private long mLevelEndTime = 0;

    /** Seconds left till the game ends*/
    private int mGameTimerSecondsLeft = TIME_PER_ROUND;


    /** Timer to update user UI about left time and finish the game when time is over*/
    private Runnable mGameTimer = new Runnable() {
        // Each tick lowers the shown seconds and plans the next tick as the time left until
        // mLevelEndTime divided by the seconds left, so ticks drift back onto schedule. With 10000
        // ms left and 20 seconds shown, the next tick comes after 500 ms; with 30000 ms and 30
        // seconds, after 1000 ms. Past the end time the delay is clamped to 0, and reaching 0
        // seconds ends the round.
        @Override
        public void run() {
            if (mIsDead) {
                return;
            }

            mGameTimerSecondsLeft--;

            if (null != mGameToolbarUI) {
                mGameToolbarUI.setTimerValue(mGameTimerSecondsLeft);
            }

            if (mGameTimerSecondsLeft > 0 ) {
                // Spread the remaining time evenly over the seconds left
                long tmpTimerMS = Math.round((mLevelEndTime - System.currentTimeMillis()) / mGameTimerSecondsLeft);
                if (tmpTimerMS < 0 ) {
                    tmpTimerMS = 0;
                }

                if (null == mHandler) {
                    throw new RuntimeException("mHandler is NULL!!");
                }
                // Removing before posting keeps a single pending tick, even if startGameTimer also
                // posted this runnable.
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, tmpTimerMS);
            } else {
                onGameTimeEnd();
            }
        }
    };


    /** If the oponnent has exited the game, let the player knows and easily transfer to another game */
    private SFEventsListener mOnUserExit = new SFEventsListener() {
        // Fires for any player leaving the room. Only an entry in "players" that equals the
        // partner's user ID, ignoring case, unregisters this listener and shows the exit alert, so
        // later departures no longer reach it.
        @Override
        public void invoke(Object... obj) {
            if (mIsDead) {
                return;
            }

            SFTransObject tmpSTo = (SFTransObject) obj[0];

            JSONObject tmpOInfoObject = tmpSTo.getOInfoObject();

            if (null != tmpOInfoObject) {
                if (null != tmpOInfoObject.optJSONArray ("players")) {
                    JSONArray tmpArr = tmpOInfoObject.optJSONArray("players");
                    if (tmpArr.size() > 0) {
                        for (int i = 0; i < tmpArr.size(); i++) {
                            if (SMJsonObject.optSafeString(tmpArr, i).equalsIgnoreCase(mSGInfo.getPartnerInfo().mUserID)) {
                                SFEventDispatcher.getInstance().removeEvent("userLeftRoom", mOnUserExit);
                                showUserExit();
                                return;
                            }
                        }
                    }
                }
            }

        }
    };


    /** Waits for the server answer, then exits the level with emulated results */
    private Runnable mExitTimer = new Runnable() {
        // Fires SERVER_ANSWER_TIMEOUT ms after the round ended without a server answer. A real
        // answer reaches mShowChoose first, and its stopTimers call removes this pending post.
        @Override
        public void run() {
            if (mIsDead) {
                return;
            }

            UI.stopProgressDialog(SGLevel2Model.class);

            exitLevel();
        }
    };


    /** Whether we are in processing exiting */
    private boolean mInExitProcess = false;




    /**
     * Picture IDs for level three, taken from "imgIDs" of the level result. A null value sends the
     * flow straight to doNext, and nextLevelTimer hands a copy of it to showLevel3.
     */
    private JSONArray mThirdLevelPicsArray = null;


    /** Displays what has the opponent chosen*/
    private SFEventsListener mShowChoose = new SFEventsListener() {
        // Handles both the server's "endLevel2" event and the emulated result built by exitLevel.
        // It unregisters the event and stops every timer first, so neither a late server answer
        // nor the exit timer can run the result a second time. A missing "results" or "imgIDs"
        // skips the animation and goes to doNext.
        @Override
        public void invoke(Object... obj) {
            if (mIsDead) {
                return;
            }

            UI.stopProgressDialog(SGLevel2Model.class);

            SFEventDispatcher.getInstance().removeEvent("endLevel2");

            stopTimers();

            if (!mInExitProcess) {
                SFTransObject tmpSTo = (SFTransObject) obj[0];

                JSONObject tmpOInfoObject = tmpSTo.getOInfoObject();

                if (null != tmpOInfoObject) {
                    JSONObject tmpResults = tmpOInfoObject.optJSONObject("results");
                    mThirdLevelPicsArray = tmpOInfoObject.optJSONArray("imgIDs");
                    if (null == tmpResults || mThirdLevelPicsArray == null) {
                        doNext();
                    } else {
                        createAnimationLayer(tmpResults);
                    }
                }
            }
        }
    };


    /** Number of matched stones. One life is equal to one matched gem*/
    private int mLifeHeartTotal;


    /** How many animations are still to be shown to the user*/
    private int mAnimsShown = 0;

    /** The Ui animating everything on th level */
    private Level2AnimatorUI mLevel2AnimatorUI = null;



    /**
     * actualStartTime fixes when the 60-second round ends. If the level is shown late, the 60
     * displayed seconds tick faster so the round still ends at that moment. needExit decides
     * whether the opponent's result comes from the server or is emulated.
     */
    public SGLevel2Model(SuperGameManager superGameManager, boolean needExit, long actualStartTime, JSONArray secondLevelStonesArray) {
        if (mIsDead) {
            return;
        }

        mSGInfo = superGameManager.getSGInfo();
        mGameToolbarUI = superGameManager.getGameToolBarUI();
        mParentManager = superGameManager;

        mHandler = new Handler();


        mNeedExit = needExit;


        mActualStartTime = actualStartTime;

        mStonesIds = secondLevelStonesArray;

        if (null == mChosenStonesArray) {
            mChosenStonesArray = new JSONArray();
        }

        initLevelUI();
    }


    /**
     * Highlights level 2 in the toolbar and attaches the listeners before changeCentralView puts
     * the table on screen.
     */
    private void initLevelUI() {
        if (mIsDead) {
            return;
        }

        mGameToolbarUI.changeLevelHighlight(2);
        mLevel2UI = new Level2UI(mStonesIds);
        addEvents();

        mParentManager.getGameManager().changeCentralView(mLevel2UI);
    }

    /**
     * LEVEL2_ADDED starts the round and STONE_CLICKED passes the clicked stone ID. "endLevel2" is
     * registered only without needExit, because with needExit both the full selection and the time
     * end go straight to exitLevel.
     */
    private void addEvents() {
        if (mIsDead) {
            return;
        }

        mLevel2UI.addEvent("LEVEL2_ADDED", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if (mIsDead) {
                    return;
                }

                loadBigAvatars();

                startLevel();

                showWizard();
            }
        });

        mLevel2UI.addEvent("STONE_CLICKED", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if (mIsDead) {
                    return;
                }

                onStoneClicked((int) obj[0]);
            }
        });

        if (!mNeedExit) {
            SFEventDispatcher.getInstance().addEvent("endLevel2", mShowChoose);
        }

        SFEventDispatcher.getInstance().addEvent("userLeftRoom", mOnUserExit);
    }

    /**
     * Requests the player's and the partner's large photos at the score-avatar size, keyed by this
     * model's hash code; nothing here uses the results.
     */
    private void loadBigAvatars() {
        if (mIsDead) {
            return;
        }

        //Our avatar
            NextPhotoManager.getInstance().getBitmap(hashCode(),
                    UserInfoManager.getInstance().getUserInfo().mPhoto_url_big,
                    ScoreAwardsUI.SCORE_AVA_SIZE_W_H, ScoreAwardsUI.SCORE_AVA_SIZE_W_H,
                    true, true, null, null);

        //Opponet`s avatar
            NextPhotoManager.getInstance().getBitmap(hashCode(),
                    mSGInfo.getPartnerInfo().mPhoto_url_big,
                    ScoreAwardsUI.SCORE_AVA_SIZE_W_H, ScoreAwardsUI.SCORE_AVA_SIZE_W_H,
                    true, false, null, null);
    }


    /**
     * Clicks after STONES_TOTAL picks are ignored. The same ID clicked twice is added twice and
     * counts twice toward the eight.
     */
    private void onStoneClicked(int stoneId) {
        if (mIsDead) {
            return;
        }

        if (mChosenStonesArray.size() < STONES_TOTAL) {
            mChosenStonesArray.add(stoneId);

            onStonesChooseComplete();
        }
    }

    /** Sends the current choice; when the maximum of gems is chosen, finishes the choosing*/
    protected void onStonesChooseComplete() {
        if (mIsDead) {
            return;
        }

        // The whole selection so far is sent after every pick, so the last request always carries
        // the complete current list.
        SGLevel2Requests.sendChooseResult(mChosenStonesArray);

        if (mChosenStonesArray.size() >= STONES_TOTAL) {
            if (null != mLevel2UI) {
                mLevel2UI.makeStonesUnclickable();
            }

            // The multiplier is secondsLeft + 16 − TIME_PER_ROUND when that sum exceeds
            // TIME_PER_ROUND, else 1. Finishing with 50 seconds left gives 6 and with 45 left
            // gives 1, so bonus points are added only with 46 or more seconds left.
            mMultiplier = mGameTimerSecondsLeft + 1 + 15 > TIME_PER_ROUND ? mGameTimerSecondsLeft + 1 + 15 - TIME_PER_ROUND : 1;

            if (mMultiplier > 1) {
                mSGInfo.addPoints(0, 2, mMultiplier);
            }


            // With needExit the opponent's result is emulated as soon as eight stones are chosen,
            // without waiting for the timer.
            if (mNeedExit) {
                exitLevel();
            }
        }
    }


    /**After everything is initialized*/
    private void startLevel() {
        if (mIsDead) {
            return;
        }

        startGameTimer();
    }


    /**Show the wizard for the user*/
    private void showWizard() {
        if (mIsDead) {
            return;
        }

        WizardsManager.showWizard(WIZARD_TYPE,
                UI.getUIContext().getString(R.string.level_2),
                UI.getUIContext().getString(R.string.select_8_stones));
    }


    private void startGameTimer() {
        if (mIsDead) {
            return;
        }

        mGameTimerSecondsLeft = TIME_PER_ROUND;

        // The end moment comes from the given start time, not from the moment the timer starts.
        mLevelEndTime = mActualStartTime + TIME_PER_ROUND * 1000;

        // The first tick runs at once and decrements, so starting from TIME_PER_ROUND + 1 makes
        // that tick show 60.
        mGameTimerSecondsLeft = TIME_PER_ROUND + 1;

        if (null != mHandler) {
            mHandler.removeCallbacks(mGameTimer);
            mHandler.post(mGameTimer);
        }
    }

    /**
     * Shows 0 in the toolbar and cancels the pending tick, so onGameTimeEnd is not reached
     * afterwards.
     */
    private void stopGameTimer() {
        if (mIsDead) {
            return;
        }

        mGameTimerSecondsLeft = 0;
        if (null != mGameToolbarUI) {
            mGameToolbarUI.setTimerValue(mGameTimerSecondsLeft);
        }

        if (null != mHandler) {
            mHandler.removeCallbacks(mGameTimer);
        }
    }


    /**
     * Stops the round and unregisters "endLevel2", so a result can no longer start animations. The
     * alert's OK starts a new game.
     */
    private void showUserExit() {
        if (mIsDead) {
            return;
        }

        stopTimers();

        SFEventDispatcher.getInstance().removeEvent("endLevel2", mShowChoose);

        Resources tmpResources = UI.getUIContext().getResources();

        TypedArray tmpDecide = tmpResources.obtainTypedArray(R.array.decide);
        final UserInfo tmpPartnerInfo = mSGInfo.getPartnerInfo();
        // The message is the partner's name when mGender is above 0, otherwise a generic user
        // string. It is followed by whichever of the three R.array.decide forms
        // getGenderDeclension picks for that gender, then the exit text.
        final String tmpMessage = (tmpPartnerInfo.mGender > 0 ? tmpPartnerInfo.mUserName : (tmpResources.getString(R.string.user))) + " " +
                UserInfoManager.getInstance().getGenderDeclension(tmpDecide.getString(0), tmpDecide.getString(1), tmpDecide.getString(2),
                        tmpPartnerInfo.mGender) + " " + tmpResources.getString(R.string.player_exited);
        UI.showSystemAlert(tmpMessage, new IListener() {
            @Override
            public void onCall(Object... args) {
                if (mIsDead) {
                    return;
                }

                mParentManager.newGame();
            }
        });
        // Recycled only after its strings have been read into the message.
        tmpDecide.recycle();
    }


    /**Time is over*/
    private void onGameTimeEnd() {
        if (mIsDead) {
            return;
        }

        mLevel2UI.makeStonesUnclickable();

        if (mNeedExit) {
            exitLevel();
        } else {

            // A full selection was already sent when it was completed, so only a shorter list is
            // sent again here.
            if (mChosenStonesArray.size() < STONES_TOTAL) {
                SGLevel2Requests.sendChooseResult(mChosenStonesArray);
            }


            // Any earlier pending exit post is dropped, then a dialog waits up to
            // SERVER_ANSWER_TIMEOUT for "endLevel2". mShowChoose or mExitTimer closes the dialog,
            // whichever runs first.
            if (null != mHandler) {
                stopExitTimer();
                UI.showProgress(SGLevel2Model.class);
                mHandler.postDelayed(mExitTimer, SERVER_ANSWER_TIMEOUT);
            }
        }
    }



    private void exitLevel() {
        if (mIsDead) {
            return;
        }

        JSONObject tmpInfoObjectData = new JSONObject();

        tmpInfoObjectData.put("imgIDs", new JSONArray());


        List<Integer> tmpNotChosenStones = new ArrayList<>(mStonesIds.size());

        int i;
        for (i = 0; i < mStonesIds.size(); i++) {
            if (!mLevel2UI.hasSameStone(mStonesIds.optInt(i))) {
                tmpNotChosenStones.add(mStonesIds.optInt(i));
            }
        }

        JSONArray tmpEmulatedStones = new JSONArray();
        for (i = 0; i < STONES_TOTAL && !tmpNotChosenStones.isEmpty(); i++) {
            // Each pick is removed from the candidates, so the emulated stones, at most
            // STONES_TOTAL, are all different.
            tmpEmulatedStones.add(tmpNotChosenStones.remove((int)Math.floor(Math.random() * tmpNotChosenStones.size())));
        }

        JSONObject tmpJO = new JSONObject();
        tmpJO.put(mSGInfo.getPartnerInfo().mUserID, tmpEmulatedStones);

        tmpInfoObjectData.put("results", tmpJO);

        SFTransObject tmpTransObject = new SFTransObject();
        tmpTransObject.setInfoObject(tmpInfoObjectData);

        mShowChoose.invoke(tmpTransObject);

        // Set only after the call, so the emulated result itself is still processed while any
        // later mShowChoose call skips result handling.
        mInExitProcess = true;


    }



    private void stopExitTimer() {
        if (mIsDead) {
            return;
        }

        if (null != mHandler) {
            mHandler.removeCallbacks(mExitTimer);
        }
    }


    /**
     * Reads the partner's stone IDs from the results. Each stone animates its half toward the
     * avatar, and a stone that is also on our field counts a life and adds a second animation. An
     * ANIM_SHOWN event whose argument is an ImageView adds a life to the lives bar and hides that
     * image. Every ANIM_SHOWN lowers mAnimsShown, and doNext runs when it reaches 0. Missing or
     * empty results go straight to doNext.
     */
    private void onAnimationLayerAdded (JSONObject results) {
        if (mIsDead) {
            return;
        }

        String tmpPlayerId = mSGInfo.getPartnerInfo().mUserID;

        JSONArray tmpResultsArr = results.optJSONArray(tmpPlayerId);
        if (null == tmpResultsArr) {
            doNext();
        } else {
            int tmpPlayerResultsLen = tmpResultsArr.size();

            List<Integer> tmpPlayerArr = new ArrayList<>(tmpPlayerResultsLen);

            int i;
            for (i = 0; i < tmpPlayerResultsLen; i++) {
                if (Strings.notNullOrZeroLen(SMJsonObject.optSafeString(tmpResultsArr, i))) {
                    // Entries that read as empty strings are skipped; the rest are read with
                    // optInt.
                    tmpPlayerArr.add(tmpResultsArr.optInt(i));
                }
            }

            int tmpPlayerArrSize = tmpPlayerArr.size();

            mLevel2AnimatorUI.addEvent("ANIM_SHOWN", new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    if (mIsDead) {
                        return;
                    }

                    if (null != obj && obj.length > 0 && (obj[0] instanceof ImageView)) {
                        mParentManager.getLivesBarModel().addLife();

                        mLevel2AnimatorUI.makeLifeInvisible((ImageView) obj[0]);
                    }

                    mAnimsShown--;

                    if (mAnimsShown == 0) {
                        doNext();
                    }
                }
            });


            /*
             * Every stone chosen by the opponent moves its half to the avatar.
             * If the same stone is on our field, a life is shown after that.
             */

            if(tmpPlayerArrSize > 0 ) {
                for (i = 0; i < tmpPlayerArrSize; i++) {
                    if (null != tmpPlayerArr.get(i)) {
                        final int tmpStoneId = tmpPlayerArr.get(i);


                        // Each stone calls addPoints(30, 2) and shows the returned value as the
                        // toolbar score.
                        mGameToolbarUI.setScoreValue(mSGInfo.addPoints(30, 2));

                        if (mLevel2UI.hasSameStone(tmpStoneId)) {
                            mLifeHeartTotal++;
                            showPlayerChoose(tmpStoneId, true);
                        } else {
                            showPlayerChoose(tmpStoneId, false);
                        }
                    }
                }
                // Counts every half plus every life, so 8 stones with 3 matches need 11 ANIM_SHOWN
                // events before doNext.
                mAnimsShown = mLifeHeartTotal + tmpPlayerArrSize;
            } else {
                doNext();
            }
        }
    }

    /** Adds a level animation layer over the whole screen*/
    private void createAnimationLayer(final JSONObject results) {
        // The animator gets the avatar and lives coordinates and the heart half size. The results
        // are processed only when it reports UI_ON_INIT after being added as a layer.
        if (mIsDead) {
            return;
        }

        LivesBarModel tmpLivesBarModel = mParentManager.getLivesBarModel();
        mLevel2AnimatorUI = new Level2AnimatorUI(tmpLivesBarModel.getPlayerAvaCoords(),
                tmpLivesBarModel.getLivesCoords(), mLevel2UI.getHeartHalfSize());

        mLevel2AnimatorUI.addEvent("UI_ON_INIT", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if (mIsDead) {
                    return;
                }

                onAnimationLayerAdded(results);
            }
        });

        mParentManager.addAnimationLayer(mLevel2AnimatorUI);


    }




    /**
     * Only for a matching stone does the end of the half's move start the life animation at that
     * stone's cell center.
     */
    protected void showPlayerChoose(final int stoneId, final boolean showLive) {
        if (mIsDead) {
            return;
        }

        if (showLive) {
            mLevel2AnimatorUI.moveHalf(mLevel2UI.getRightHalfCoord(stoneId),
                    new IListener() {
                        @Override
                        public void onCall(Object... args) {
                            if (mIsDead) {
                                return;
                            }

                            showLife(stoneId);
                        }
                    });
        } else {
            mLevel2AnimatorUI.moveHalf(mLevel2UI.getRightHalfCoord(stoneId),
                    null);
        }
    }


    protected void showLife(int stoneId) {
        if (mIsDead) {
            return;
        }

        mLevel2AnimatorUI.showLife(mLevel2UI.getCoordsOfCellCenter(stoneId));
    }


    /**
     * Any matched stone leads to level three after the nextLevelTimer countdown under a loading
     * dialog. With none, the game-over alert is shown.
     */
    private void doNext() {
        if (mIsDead) {
            return;
        }

        if (mLifeHeartTotal > 0) {
            UI.showProgress(SGLevel2Model.class, null, UI.getUIContext().getString(R.string.loading_data));
            startDoNextTimer();
        } else {
            showGameOver();
        }
    }


    /**
     * The alert is posted to the UI thread, and its OK starts a new game.
     */
    private void showGameOver() {
        if (mIsDead) {
            return;
        }

        UI.getUIContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsDead) {
                    return;
                }

                UI.showSystemAlert(UI.getUIContext().getString(R.string.not_equal_exit), new IListener() {
                    @Override
                    public void onCall(Object... args) {
                        if (mIsDead) {
                            return;
                        }

                        mParentManager.newGame();
                    }
                });
            }
        });



    }


    /**
     * Countdown ticks left before level three; stopAndDestruct resets it to 3.
     */
    private int secondsLeft = 3;
    /**
     * Runs once per second after doNext: the first three ticks take secondsLeft 3→2→1→0 and
     * repost. The fourth, about four seconds in, closes the dialog and opens level three. The
     * pictures are copied into a new JSONArray, so clearing mThirdLevelPicsArray in
     * stopAndDestruct does not empty the array level three received.
     */
    private Runnable nextLevelTimer = new Runnable() {
        @Override
        public void run() {
            if (mIsDead) {
                return;
            }

            secondsLeft--;
            if(secondsLeft < 0) {
                UI.stopProgressDialog(SGLevel2Model.class);
                stopDoNextTimer();

                JSONArray tmpArray = new JSONArray();
                tmpArray.addAll(mThirdLevelPicsArray);
                mParentManager.showLevel3(tmpArray);
            } else {
                startDoNextTimer();
            }
        }
    };

    /**
     * Removing before posting keeps at most one pending countdown tick.
     */
    private void startDoNextTimer() {
        if (mIsDead) {
            return;
        }

        if (null != mHandler) {
            mHandler.removeCallbacks(nextLevelTimer);
            mHandler.postDelayed(nextLevelTimer, 1000);
        }
    }

    private void stopDoNextTimer() {
        if (mIsDead) {
            return;
        }

        if (null != mHandler) {
            mHandler.removeCallbacks(nextLevelTimer);
        }
    }


    /** Stops all timers*/
    private void stopTimers() {
        if (mIsDead) {
            return;
        }

        stopGameTimer();
        stopExitTimer();
        stopDoNextTimer();
    }


    /**
     * Set once by stopAndDestruct. Every method and callback checks it first, so runnables,
     * listeners or alert buttons that fire later do nothing.
     */
    private boolean mIsDead = false;

    @Override
    public void stopAndDestruct() {
        if (mIsDead) {
            return;
        }

        mIsDead = true;

        UI.stopProgressDialog(SGLevel2Model.class);

        mActualStartTime = 0;

        mAnimsShown = 0;

        if (null != mChosenStonesArray) {
            mChosenStonesArray.clear();
            mChosenStonesArray = null;
        }

        mExitTimer = null;
        mGameTimer = null;
        mGameTimerSecondsLeft = TIME_PER_ROUND;
        mGameToolbarUI =null;

        if (null != mHandler) {
            // Drops every pending post on the shared Handler at once: the game tick, the exit wait
            // and the level-three countdown.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        mInExitProcess = false;

        if (null != mLevel2AnimatorUI) {
            if (null != mParentManager) {
                mParentManager.removeAnimation(mLevel2AnimatorUI);
            }

            mLevel2AnimatorUI.removeEvent("ANIM_SHOWN");
            mLevel2AnimatorUI.removeEvent("UI_ON_INIT");
            mLevel2AnimatorUI.stopAndDestruct();
            mLevel2AnimatorUI = null;
        }

        if (null != mLevel2UI) {
            mLevel2UI.removeEvent("LEVEL2_ADDED");
            mLevel2UI.removeEvent("STONE_CLICKED");
            mLevel2UI.stopAndDestruct();
            mLevel2UI = null;
        }

        mLevelEndTime = 0;
        mLifeHeartTotal = 0;
        mMultiplier = 1;
        mNeedExit = false;
        mParentManager = null;
        mSGInfo = null;

        // Unregistered from the dispatcher singleton so that it no longer calls into this model.
        if (null != mShowChoose) {
            SFEventDispatcher.getInstance().removeEvent("endLevel2", mShowChoose);
            mShowChoose = null;
        }

        if (null != mStonesIds) {
            mStonesIds.clear();
            mStonesIds = null;
        }

        if (null != mThirdLevelPicsArray) {
            mThirdLevelPicsArray.clear();
            mThirdLevelPicsArray = null;
        }


        if (null != mOnUserExit) {
            SFEventDispatcher.getInstance().removeEvent("userLeftRoom", mOnUserExit);
            mOnUserExit = null;
        }

        nextLevelTimer = null;
        secondsLeft = 3;
    }
}
