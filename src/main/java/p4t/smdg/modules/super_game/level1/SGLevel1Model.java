/*
 * Runs the client side of the first level of a two-player super game. It subscribes to server room
 * events, and once the room reports a turn-based match with another player it loads that partner's
 * profile, prepares the card and tells the server it is ready. On the start signal it shows the
 * card and counts down a 15-second round, during which the player's skip or like choice is sent to
 * the server. The end-of-level result either awards points and moves on to level two, or removes
 * the card and reloads the game. All timers share one Handler, and every callback checks mIsDead
 * so nothing acts after stopAndDestruct.
 */
package p4t.smdg.modules.super_game.level1;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.server.sf.SFTransObject;
import p4t.smdg.core.framework.server.sf.event.SFEventDispatcher;
import p4t.smdg.core.framework.server.sf.event.SFEventsListener;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;
import p4t.smdg.modules.game.game_toolbar.GameToolbarUI;
import p4t.smdg.modules.game.main_view.cards.CardManager;
import p4t.smdg.modules.game.main_view.cards.assets.HeartState;
import p4t.smdg.modules.super_game.SGInfo;
import p4t.smdg.modules.super_game.SuperGameManager;

public class SGLevel1Model implements IDestructible {

	private SuperGameManager mParentManager = null;
	private CardManager mCardManager = null;
	private GameToolbarUI mGameToolbarUI = null;
	private SGInfo mSGInfo = null;

	/**
	 * Seconds to wait for startLevel2 after reporting readiness for level two; after that, level
	 * two is started locally by mExitInLevel2.
	 */
	private static final int EXIT_TIME_OUT = 5;
	/**
	 * Milliseconds allowed between finding a partner and the visible start of level one; if
	 * onGameStarted hasn't cancelled it by then, the game reloads.
	 */
	private static final int WAIT_PLAYER_MS = 30000;

	/**
	 * Round length in seconds; the countdown starts from TIME_PER_ROUND + 1 because each tick
	 * decrements before displaying, so the first value shown is 15.
	 */
	public static final int TIME_PER_ROUND = 15; //секунд

	/**
	 * Reported to the parent through getLevelState: NO_SUPER_GAME until a partner is found,
	 * SUPER_GAME_STARTED_SILENT while the partner's card is prepared, SUPER_GAME_STARTED_VISIBLE
	 * once the card animation has finished.
	 */
	private SuperGameManager.BeforePauseState mSgLevel1State = null;

	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so every timer Runnable
	 * below runs on that thread; mIsDead is already false here because field initializers run
	 * before the constructor body.
	 */
	public SGLevel1Model(SuperGameManager parentManager) {
		if (!mIsDead) {
			mCardManager = parentManager.getCardManager();
			mGameToolbarUI = parentManager.getGameToolBarUI();
			mSGInfo = parentManager.getSGInfo();
			mParentManager = parentManager;

			mHandler = new Handler();

			// startGame subscribes to refreshRoomPlayers before sending the request, so the room
			// answer has a listener when it arrives.
			startGame();
			mSgLevel1State = SuperGameManager.BeforePauseState.NO_SUPER_GAME;

			addCardManagerEvents();
		}
	}

	/**
	 * Also used to resume after pauseGame; it only re-adds the room subscription, and the level
	 * events are added again once a partner's card is ready.
	 */
	public void startGame() {
		if (!mIsDead) {
			addIMSEvents();
			SGLevel1Requests.sendStartGame(UserInfoManager.getInstance().getUserInfo());
		}
	}

	/**
	 * Drops all five server subscriptions; timers, card listeners and the Handler are left as they
	 * are.
	 */
	public void pauseGame() {
		removeImsEvents();
	}

	public SuperGameManager.BeforePauseState getLevelState() {
		return mSgLevel1State;
	}

	private IEventsListener mNextClicked = new IEventsListener() {
		@Override
		public void invoke(Object... params) {
			if (!mIsDead) {
				onNextClicked();
			}
		}
	};

	private IEventsListener mLikeClicked = new IEventsListener() {
		@Override
		public void invoke(Object... params) {
			if (!mIsDead) {
				onLikeClicked();
			}
		}
	};

	/**
	 * The card manager raises these events from the player's buttons on the super game card.
	 */
	private void addCardManagerEvents() {
		if (!mIsDead && mCardManager != null) {
			mCardManager.addEvent("SG_CARD_NEXT_CLICKED", mNextClicked);
			mCardManager.addEvent("SG_CARD_LIKED", mLikeClicked);
		}
	}

	/**
	 * A null choice tells the server the player skipped; all timers stop and the game reloads
	 * after the card removal animation ends.
	 */
	private void onNextClicked() {
		if (!mIsDead) {
			SGLevel1Requests.sendLevelResult(null);
			stopTimers();
			removeSGCard();
		}
	}

	/**
	 * The partner's id is sent as this player's choice, which showResult later compares; timers
	 * keep running, so the round still ends through endLevel1 or the answer timeout.
	 */
	private void onLikeClicked() {
		if (!mIsDead) {
			SGLevel1Requests.sendLevelResult(mSGInfo.getPartnerInfo().mUserID);
			changeMyCardHeartColor(HeartState.LIKE); //спорно
		}
	}

	private SFEventsListener mRefreshRoom = new SFEventsListener() {
		@Override
		public void invoke(Object... params) {

			if (!mIsDead) {
				SFTransObject tmpTransObject = (SFTransObject) params[0];

				if (StartupVars.TEST_BUILD) {
					UI.showPopup(tmpTransObject != null ? tmpTransObject.getOInfoObjectAsString() : "REFRESH_ROOM IS NULL !!!");
				}

				if (tmpTransObject != null) {
					JSONArray tmpPlayersArray = tmpTransObject.getOInfoObject().optJSONArray("players");
					// Only a turn-based room with at least two players counts as a match; other
					// refreshes are ignored and the listener stays subscribed.
					if (tmpTransObject.getOInfoObject().optBoolean("isTAT") && tmpPlayersArray != null && tmpPlayersArray.size() > 1) {
						//елси наименей два игрока, иначе мы думаем что очередь нашего хода еще не настала
						startWaitPlayerTimer();
						// Unsubscribing stops later room refreshes from repeating the partner
						// setup.
						SFEventDispatcher.getInstance().removeEvent("refreshRoomPlayers");

						List<String> tmpPlayersList = new ArrayList<String>(tmpPlayersArray.size());
						String tmpUid;
						for (Object aTmpPlayersArray : tmpPlayersArray) {
							tmpUid = aTmpPlayersArray.toString();
							// Own id is filtered out, so with two players the list holds only the
							// partner.
							if (!tmpUid.equals(UserInfoManager.getInstance().getUserInfo().mUserID)) {
								//разсматриваем только остальных юзеров
								tmpPlayersList.add(tmpUid);
							}
						}

						mSgLevel1State = SuperGameManager.BeforePauseState.SUPER_GAME_STARTED_SILENT;
						loadPlayers(tmpPlayersList);
					}
				}
			}
		}
	};

	/**
	 * Only the first loaded profile is used as the partner.
	 */
	private void loadPlayers(List<String> players) {
		if (!mIsDead) {

			ITypedListener<List<UserInfo>> tmpOnUsersLoaded = new ITypedListener<List<UserInfo>>() {
				@Override
				public void onCall(List<UserInfo> usersArray) {
					// An empty result does nothing here; the wait timer started in mRefreshRoom
					// reloads the game after 30 seconds.
					if (!mIsDead && usersArray.size() > 0) {
						UserInfo tmpInfo = usersArray.get(0);
						// A partner without a name or small photo cannot be shown on the card, so
						// the game reloads instead.
						if (tmpInfo != null && tmpInfo.mUserName != null && Strings.notNullOrZeroLen(tmpInfo.mPhoto_url_small)) {

							if (mSGInfo != null) {
								mSGInfo.setPartnerInfo(tmpInfo);
							}

							if (StartupVars.TEST_BUILD) {
								UI.showPopup("loadPlayers BEFORE superGamePrepareData");
							}

							if (mCardManager != null) {
								mCardManager.superGamePrepareData(tmpInfo, new IListener() {
									@Override
									public void onCall(Object... params) {
										if (!mIsDead) {

											if (StartupVars.TEST_BUILD) {
												UI.showPopup("loadPlayers AFTER superGamePrepareData");
											}

											// Level events are subscribed before the ready request
											// is sent, so the server's startLevel1 reply cannot
											// arrive unheard.
											addNextIMSEvents(); //подписываемся на события
											SGLevel1Requests.sendReadyForLevel1(); //типа готовы
										}
									}
								});
							}

						} else {
							//заглушка от ошибок
							reloadGame();
						}
					}
				}
			};

			// Any load failure reloads the whole game.
			IErrorListener tmpOnUsersLoadError = new IErrorListener() {
				@Override
				public void onError(Object... params) {
					if (!mIsDead) {
						//заглушка
						reloadGame();
					}
				}
			};

			UserInfoManager.getInstance().loadUsersInfoOurServers(players, tmpOnUsersLoaded, tmpOnUsersLoadError);
		}
	}

	private SFEventsListener mStartLevel1 = new SFEventsListener() {
		@Override
		public void invoke(Object... params) {
			if (!mIsDead) {
				Out._l(SGLevel1Model.this, "sm_level1", "#######################");
				Out._l(SGLevel1Model.this, "sm_level1", "     StartLevel1()");
				Out._l(SGLevel1Model.this, "sm_level1", "#######################");

				SFTransObject tmpTransObject = (SFTransObject) params[0];

				// Unsubscribed first so a repeated startLevel1 cannot restart the round.
				SFEventDispatcher.getInstance().removeEvent("startLevel1");

				if (tmpTransObject != null) {
					SGLevel1Requests.sendTimeCorrectionRequest(); //враша синхронизациая
					mGameTimerSecondsLeft = TIME_PER_ROUND + 1; //счетчик на вашем аппарате
					// The deadline is fixed before the card animation, so animation time counts
					// against the round; with an 800 ms animation the countdown spreads about
					// 14200 ms over its 15 ticks.
					mLevelEndTime = System.currentTimeMillis() + TIME_PER_ROUND * 1000L; //время завершения раунда

					if (mCardManager != null) {
						mCardManager.superGameCardShow(new IListener() {
							@Override
							public void onCall(Object... params) {
								if (!mIsDead) {
									mSgLevel1State = SuperGameManager.BeforePauseState.SUPER_GAME_STARTED_VISIBLE; //после завершении анимации пускаем таймер
									onGameStarted();
								}
							}
						}); //начинаем отображении карточек
					}

				} else {
					// A start event with no payload reloads the game.
					reloadGame();
				}
			}
		}
	};

	/**
	 * Runs only after the card animation, which is why the wait-for-player timer is cancelled here
	 * rather than on startLevel1.
	 */
	private void onGameStarted() {
		if (!mIsDead) {
			stopWaitPlayerTimer();
			if (mSGInfo != null) {
				mSGInfo.setGameStarted(true);
			}

			if (mGameToolbarUI != null) {
				mGameToolbarUI.changeLevelHighlight(1);
			}

			startGameTimer();
		}
	}

	private int mGameTimerSecondsLeft = 0;
	private long mLevelEndTime = 0;

	private void startGameTimer() {
		if (!mIsDead) {
			// Reset to 16 again, and the first tick is posted with no delay so 15 shows at once;
			// removeCallbacks keeps a second countdown chain from starting.
			mGameTimerSecondsLeft = TIME_PER_ROUND + 1;
			if (mHandler != null) {
				mHandler.removeCallbacks(mGameTimer);
				mHandler.post(mGameTimer);
			}
		}
	}

	private void stopGameTimer() {
		if (!mIsDead) {
			// The toolbar is set to 0 so a stopped round never leaves a stale number on screen.
			mGameTimerSecondsLeft = 0;

			if (mGameToolbarUI != null) {
				mGameToolbarUI.setTimerValue(mGameTimerSecondsLeft);
			}

			if (mHandler != null) {
				mHandler.removeCallbacks(mGameTimer);
			}
		}
	}

	private Handler mHandler = null;

	private Runnable mGameTimer = new Runnable() {
		@Override
		public void run() {
			if (!mIsDead) {
				mGameTimerSecondsLeft--;

				if (mGameTimerSecondsLeft > 0) {
					//продолжаем работу

					if (mGameToolbarUI != null) {
						mGameToolbarUI.setTimerValue(mGameTimerSecondsLeft);
					}

					if (mHandler != null) {
						// Each delay is the time left to mLevelEndTime divided by the ticks left,
						// so the chain re-aims at the deadline every tick and drift does not add
						// up; 14200 ms left with 15 ticks gives 946 ms.
						long tmpTimerMS = Math.round((mLevelEndTime - System.currentTimeMillis()) / mGameTimerSecondsLeft);
						mHandler.removeCallbacks(this);
						mHandler.postDelayed(this, tmpTimerMS);
					}

				} else {
					//конец таймеру
					onGameTimeEnd();
				}

			}
		}
	};

	/**
	 * Shows a progress dialog and starts the answer timeout; the dialog is closed by mEndLevel1 or
	 * onServerAnswerTimerOut.
	 */
	private void onGameTimeEnd() {
		if (!mIsDead) {
			stopGameTimer();

			mGameToolbarUI.setTimerValue(mGameTimerSecondsLeft);

			//отображаем бублики
			UI.showProgress(SGLevel1Model.class);

			startServerAnswerTimer();
		}
	}

	private SFEventsListener mTimeCorrection = new SFEventsListener() {
		@Override
		public void invoke(Object... params) {
			if (!mIsDead) {
				SFEventDispatcher.getInstance().removeEvent("timeCorrection");

				JSONObject tmpOInfoObject = ((SFTransObject) params[0]).getOInfoObject();
				// The server value is in seconds and only a positive value applies; 2 moves the
				// deadline 2000 ms earlier, so the remaining ticks get shorter.
				long tmpValue = tmpOInfoObject.optLong("value");

				if (tmpOInfoObject != null && tmpValue > 0) {
					mLevelEndTime -= tmpValue * 1000l; //дополнительная поправка
				}
			}
		}
	};

	private SFEventsListener mEndLevel1 = new SFEventsListener() {
		@Override
		public void invoke(Object... params) {
			if (!mIsDead) {
				//останавливаем бублики
				UI.stopProgressDialog(SGLevel1Model.class);

				SFEventDispatcher.getInstance().removeEvent("endLevel1");

				JSONObject tmpOInfoObject = ((SFTransObject) params[0]).getOInfoObject();
				// Stops every timer, including the answer timeout, so onServerAnswerTimerOut
				// cannot fire a second result.
				stopTimers();

				showResult(tmpOInfoObject);
			}
		}
	};

	private void showResult(JSONObject resultObject) {
		if (!mIsDead) {
			// The result maps each user id to the id that user chose; a null or empty result is
			// treated as no match.
			if (resultObject != null && resultObject.size() > 0) {

				String tmpMyChoice = SMJsonObject.optSafeString(resultObject, UserInfoManager.getInstance().getUserInfo().mUserID);
				String tmpRightPlayerChoice = SMJsonObject.optSafeString(resultObject, mSGInfo.getPartnerInfo().mUserID);

				// Points are given only for a mutual like: with own id A and partner B,
				// {"A":"B","B":"A"} matches, while {"A":"B"} alone removes the card.
				if (tmpRightPlayerChoice.equalsIgnoreCase(UserInfoManager.getInstance().
						getUserInfo().mUserID) && tmpMyChoice.equalsIgnoreCase(mSGInfo.getPartnerInfo().mUserID)) {

					// The toolbar shows the value addPoints returns.
					mGameToolbarUI.setScoreValue(mSGInfo.addPoints(20, 1));
					mCardManager.getSGCardManager().switchToLikeState(new IListener() {
						@Override
						public void onCall(Object... params) {
							if (!mIsDead) {
								// Readiness for level two is sent only after the like animation
								// finishes.
								sendReadyForLevel2();
							}
						}
					});

				} else {
					removeSGCard();
				}

			} else {
				removeSGCard();
			}
		}
	}

	private boolean mLevel2NeedExit = false;
	private long mActualStartTime = 0;

	/**
	 * Starts level two without server data, either after EXIT_TIME_OUT or at once when startLevel2
	 * lacks its data.
	 */
	private Runnable mExitInLevel2 = new Runnable() {
		@Override
		public void run() {
			if (!mIsDead) {
				// Unsubscribed so a late startLevel2 cannot open level two a second time.
				SFEventDispatcher.getInstance().removeEvent("startLevel2");

				int tmpSize = 144;
				List<Integer> tmpAvailableIds = new ArrayList<Integer>(tmpSize);
				JSONArray tmpChoosedIds = new JSONArray();

				for (int i = 0; i < tmpSize; i++) {
					tmpAvailableIds.add(i + 1);
				}

				// Each pick is removed from the pool, so the 16 ids are distinct values from 1 to
				// 144.
				for (int i = 0; i < 16; i++) {
					tmpChoosedIds.add(tmpAvailableIds.remove((int) (Math.random() * tmpAvailableIds.size())));
				}

				// True tells level two it was entered through this fallback.
				mLevel2NeedExit = true;
				mSecondLevelGemsArray = tmpChoosedIds;
				mActualStartTime = System.currentTimeMillis();
				tmpAvailableIds.clear();

				// Level two gets its own copy, not the array kept in mSecondLevelGemsArray.
				JSONArray tmpArray = new JSONArray();
				tmpArray.addAll(mSecondLevelGemsArray);
				mParentManager.showLevel2(mLevel2NeedExit, mActualStartTime, tmpArray);
			}
		}
	};

	private JSONArray mSecondLevelGemsArray = null;
	private SFEventsListener mOnLevel2Start = new SFEventsListener() {
		@Override
		public void invoke(Object... params) {
			if (!mIsDead) {
				JSONObject tmpOInfoObject = ((SFTransObject) params[0]).getOInfoObject();

				SFEventDispatcher.getInstance().removeEvent("startLevel2");
				if (mHandler != null) {
					// A real startLevel2 cancels the pending fallback, so level two opens only
					// once.
					mHandler.removeCallbacks(mExitInLevel2); //останавливаем ранее назначеный уход на второй уровеь
				}

				mSecondLevelGemsArray = tmpOInfoObject.optJSONArray("gemIDs");
				JSONObject tmpExpPartnerPointsObj = tmpOInfoObject.optJSONObject("expPoints");

				// Without both gem ids and partner points the fallback runs at once and picks gems
				// locally.
				if (tmpExpPartnerPointsObj == null || mSecondLevelGemsArray == null) {
					//данных нет, уходим на второй уровень сами
					mExitInLevel2.run();

				} else {
					// Only the partner's entry from expPoints is stored.
					JSONObject tmpPartnerPointsObj = tmpExpPartnerPointsObj.optJSONObject(mSGInfo.getPartnerInfo().mUserID);
					mSGInfo.setPartnerPoints(tmpPartnerPointsObj);
					stopTimers();

					mActualStartTime = System.currentTimeMillis(); //все готово можно запускать второй уровень
					JSONArray tmpArray = new JSONArray();
					tmpArray.addAll(mSecondLevelGemsArray);

					// On this path mLevel2NeedExit is still false, because only the fallback sets
					// it.
					mParentManager.showLevel2(mLevel2NeedExit, mActualStartTime, tmpArray);
				}
			}
		}
	};

	private void sendReadyForLevel2() {
		if (!mIsDead) {
			SGLevel1Requests.sendReadyForLevel2(mSGInfo.getPoints());

			// Any earlier fallback is cleared first, so only one is pending.
			if (mHandler != null) {
				mHandler.removeCallbacks(mExitInLevel2);
				//на случай если сервер не отвечает то все равно уйдем 5 секунд бездействия
				mHandler.postDelayed(mExitInLevel2, EXIT_TIME_OUT * 1000L);
			}
		}
	}

	/**
	 * The reload happens in the animation callback; with no card manager nothing happens.
	 */
	private void removeSGCard() {
		if (!mIsDead && mCardManager != null) {
			mCardManager.superGameCardRemove(new IListener() {
				@Override
				public void onCall(Object... params) {
					if (!mIsDead) {
						reloadGame();
					}
				}
			});
		}
	}

	/**
	 * Also cancels the level-two fallback, so a skip or result cannot be followed by a stray jump
	 * to level two.
	 */
	private void stopTimers() {
		if (!mIsDead) {
			stopGameTimer();
			stopWaitPlayerTimer();
			stopServerAnswerTimer();

			if (mHandler != null) {
				mHandler.removeCallbacks(mExitInLevel2);
			}
		}
	}

	private Runnable mServerAnswerTimer = new Runnable() {
		@Override
		public void run() {
			if (!mIsDead) {
				mServerTimerTick--;

				if (mServerTimerTick > 0) {
					//продолжаем работу

					mHandler.postDelayed(this, 1000L);

				} else {
					//конец таймеру
					onServerAnswerTimerOut();
				}
			}
		}
	};

	private int mServerTimerTick = 0;

	private void startServerAnswerTimer() {
		if (!mIsDead) {
			// The first run posts at once and takes the count from 6 to 5; then one run per
			// second, so it reaches 0 about 5 seconds after the round ends.
			mServerTimerTick = 6;
			if (mHandler != null) {
				mHandler.post(mServerAnswerTimer);
			}
		}
	}

	private void onServerAnswerTimerOut() {
		if (!mIsDead) {
			UI.stopProgressDialog(SGLevel1Model.class);

			// Acts as if the server had answered, with a fresh SFTransObject; showResult removes
			// the card and reloads when its info object is null or empty.
			mEndLevel1.invoke(new SFTransObject());
		}
	}

	private void stopServerAnswerTimer() {
		if (!mIsDead) {
			mServerTimerTick = 0;
			if (mHandler != null) {
				mHandler.removeCallbacks(mServerAnswerTimer);
			}
		}
	}

	private Runnable mWaitPlayerTimer = new Runnable() {
		@Override
		public void run() {
			if (!mIsDead) {
				reloadGame();
			}
		}
	};

	/**
	 * Cancelled by onGameStarted and stopTimers; if neither runs in time, the game reloads.
	 */
	private void startWaitPlayerTimer() {
		if (!mIsDead) {
			if (mHandler != null) {
				mHandler.postDelayed(mWaitPlayerTimer, WAIT_PLAYER_MS);
			}
		}
	}

	private void stopWaitPlayerTimer() {
		if (!mIsDead) {
			if (mHandler != null) {
				mHandler.removeCallbacks(mWaitPlayerTimer);
			}
		}
	}

	private void addIMSEvents() {
		if (!mIsDead) {
			SFEventDispatcher.getInstance().addEvent("refreshRoomPlayers", mRefreshRoom);
		}
	}

	/**
	 * Added only after the partner's card is prepared; removeImsEvents removes these four along
	 * with the room subscription.
	 */
	private void addNextIMSEvents() {
		if (!mIsDead) {
			SFEventDispatcher.getInstance().addEvent("startLevel1", mStartLevel1);
			SFEventDispatcher.getInstance().addEvent("timeCorrection", mTimeCorrection);
			SFEventDispatcher.getInstance().addEvent("endLevel1", mEndLevel1);
			SFEventDispatcher.getInstance().addEvent("startLevel2", mOnLevel2Start);
		}
	}

	private void removeImsEvents() {
		if (!mIsDead) {
			SFEventDispatcher.getInstance().removeEvent("refreshRoomPlayers", mRefreshRoom);
			SFEventDispatcher.getInstance().removeEvent("startLevel1", mStartLevel1);
			SFEventDispatcher.getInstance().removeEvent("timeCorrection", mTimeCorrection);
			SFEventDispatcher.getInstance().removeEvent("endLevel1", mEndLevel1);
			SFEventDispatcher.getInstance().removeEvent("startLevel2", mOnLevel2Start);
		}
	}

	public void reloadGame() {
		if (!mIsDead && mParentManager != null) {
			mParentManager.reloadGame();
		}
	}

	public void changeMyCardHeartColor(HeartState state) {
		if (!mIsDead && mParentManager != null) {
			mParentManager.changeMyCardHeartColor(state);
		}
	}

	private boolean mIsDead = false;

	@Override
	public void stopAndDestruct() {
		if (!mIsDead) {
			// Must run before mIsDead is set, because removeImsEvents does nothing once the model
			// is dead.
			removeImsEvents();
			UI.stopProgressDialog(SGLevel1Model.class);
			mIsDead = true;

			if (mNextClicked != null) {
				if (mCardManager != null) {
					mCardManager.removeEvent("SG_CARD_NEXT_CLICKED", mNextClicked);
				}
				mNextClicked = null;
			}
			if (mLikeClicked != null) {
				if (mCardManager != null) {
					mCardManager.removeEvent("SG_CARD_LIKED", mLikeClicked);
				}
				mLikeClicked = null;
			}

			mRefreshRoom = null;
			mStartLevel1 = null;
			mTimeCorrection = null;
			mOnLevel2Start = null;
			mActualStartTime = 0;
			mCardManager = null;
			mEndLevel1 = null;
			mExitInLevel2 = null;
			mGameTimer = null;
			mGameTimerSecondsLeft = 0;
			mGameToolbarUI = null;

			if (mHandler != null) {
				// Drops every pending Runnable on this Handler, so no timer fires after
				// destruction even though stopTimers isn't called.
				mHandler.removeCallbacksAndMessages(null);
				mHandler = null;
			}

			mLevel2NeedExit = false;
			mLevelEndTime = 0;
			mParentManager = null;
			if (mSecondLevelGemsArray != null) {
				mSecondLevelGemsArray.clear();
				mSecondLevelGemsArray = null;
			}
			mServerAnswerTimer = null;
			mServerTimerTick = 0;
			mSGInfo = null;
			mWaitPlayerTimer = null;
			mSgLevel1State = null;
		}
	}
}
