/*
 * Runs the third level of the two-player super game. It queues picture-pair ids, loads each pair
 * from a shuffled list of picture servers, shows the two halves in random order and lets the
 * player pick one within a 30-second round. Server events drive each round: level3NextStep starts
 * the timer and level3Res reveals both picks. A match raises the multiplier and adds points, while
 * a mismatch drops the multiplier and costs a life. A single Handler runs the per-second game
 * timer, a 15-second exit watchdog and the score countdown. Callbacks check mIsDead, which
 * stopAndDestruct sets, so late animations, loads and events do nothing after teardown.
 */
package p4t.smdg.modules.super_game.level3;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.ui.managers.BitmapManager;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.DateManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.messages.MessageManager;
import p4t.smdg.core.framework.messages.MessageObject;
import p4t.smdg.core.framework.messages.QuestionShowManager;
import p4t.smdg.core.framework.server.sf.SFTransObject;
import p4t.smdg.core.framework.server.sf.event.SFEventDispatcher;
import p4t.smdg.core.framework.server.sf.event.SFEventsListener;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.modules.auth.AuthManager;
import p4t.smdg.modules.game.game_toolbar.GameToolbarUI;
import p4t.smdg.modules.super_game.SGInfo;
import p4t.smdg.modules.super_game.SuperGameManager;
import p4t.smdg.modules.super_game.lives_bar.LivesBarModel;
import p4t.smdg.modules.wizard.WizardsManager;

public class SGLevel3Model {

	/**
	 * Used both as the reveal duration passed to showChoice and as the pause before the match or
	 * mismatch animation starts.
	 */
	private static final int AFTER_SHOW_CHOICE_DELAY_MS = 1000;

	/**
	 * Choice codes refer to the order in which the loader returned the bitmaps, not to screen
	 * sides; 0 in mMyChoice or mUserChoice means no choice yet.
	 */
	private static final int LEFT_IMAGE = 1;

	private static final int RIGHT_IMAGE = 2;

	private static final int SHOW_PLAYER_CHOICE_DELAY = 1000;

	private static final String WIZARD_TYPE = "LEVEL3_WIZARD";

	private LivesBarModel mLivesBarModel = null;

	private SuperGameManager mParentManager = null;

	private GameToolbarUI mGameToolbarUI = null;

	private Level3UI mLevel3UI = null;

	/**
	 * Queue of picture-pair ids for the level; loadPics takes from the head, so each pair is shown
	 * at most once.
	 */
	private List<Integer> mPicsArrayList;

	private Handler mHandler = null;

	private SGInfo mSGInfo = null;

	/**
	 * Set by mExitLevel; once true, new level3NextStep events are ignored and showGameOver skips
	 * the server request and goes straight to the scores.
	 */
	private boolean mInExitProcess = false;

	private boolean mGameOverShown = false;

	/**
	 * The head entry is the server currently in use; reloadPics drops it when a load fails.
	 */
	private List<String> mPicsServersUrlList = null;

	/**
	 * After the app resumes, the animator receives fresh coordinates from the lives bar and the
	 * level view, deferred through the main container's post.
	 */
	private IEventsListener mOnResume = new IEventsListener() {
		@Override
		public void invoke(Object... obj) {
			if (mLevel3AnimatorUI != null) {
				UI.getMainContainer().post(new Runnable() {
					@Override
					public void run() {
						if (!mIsDead) {
							mLevel3AnimatorUI.refreshData(
									mLivesBarModel.getMyAvaCoords(),
									mLivesBarModel.getPlayerAvaCoords(),
									mLivesBarModel.getLivesCoords(),
									mLivesBarModel.getLiveSize(),
									mLevel3UI.getHalfsCoords(),
									mLevel3UI.getHeartHalfSize());
						}
					}
				});
			}
		}
	};

	private Level3AnimatorUI mLevel3AnimatorUI = null;

	private Level3ImagePairLoader mImagePairLoader = null;

	/**
	 * Wall-clock end of the current round; the game timer spaces its ticks so the countdown
	 * reaches zero at this moment.
	 */
	private long mLevelEndTime = 0;

	/**
	 * Stepot do nastepnej czesci gry
	 */
	private SFEventsListener mStartLevelPart = new SFEventsListener() {

		@Override
		public void invoke(final Object... obj) {

			if (!mIsDead && !mInExitProcess) {
				// The correction request is sent before the new end time is set; its reply arrives
				// in mTimeCorrection, which shifts mLevelEndTime.
				SGLevel3Requests.timeCorrection();
				stopExitTimer();
				final JSONObject tmpOInfoObject = ((SFTransObject) obj[0])
						.getOInfoObject();

				if (tmpOInfoObject != null) {
					JSONObject tmpExpPoints = tmpOInfoObject
							.optJSONObject("expPoints");
					if (tmpExpPoints != null) {
						// The partner's level points are read from expPoints under the partner's
						// user id and are later used by showPairDesc.
						mSGInfo.setPartnerPoints(tmpExpPoints
								.optJSONObject(mSGInfo.getPartnerInfo().mUserID));
					}

				}

				// startGameTimer overwrites this with 31 straight away.
				mGameTimerSecondsLeft = 30;

				// Расчёт момента, когда уровень подаст отстрел.
				mLevelEndTime = System.currentTimeMillis() + 30000L;
				onGameStarted();
			}
		}
	};

	/**
	 * Корректировка времени старта уровня.
	 */
	private SFEventsListener mTimeCorrection = new SFEventsListener() {

		@Override
		public void invoke(final Object... obj) {
			if (!mIsDead) {
				// Stays registered for the whole level, so the end time of each round is shifted.
				final JSONObject tmpOInfoObject = ((SFTransObject) obj[0])
						.getOInfoObject();
				// Example: a value of 2 moves the end 2000 ms earlier, so 30 seconds are shown
				// over about 28 s. A value that is zero, negative or missing leaves the end time
				// unchanged.
				long tmpValue = tmpOInfoObject != null ? tmpOInfoObject.optLong("value") : 0;
				if (tmpOInfoObject != null && tmpValue > 0) {
					mLevelEndTime -= (tmpValue * 1000);
				}
			}
		}
	};

	/**
	 * This helper listener shows to users - which half did each user choose
	 */
	private SFEventsListener mShowChoose = new SFEventsListener() {

		@Override
		public void invoke(final Object... obj) {
			if (!mIsDead) {
				// Both the round timer and the exit watchdog stop, because the round is resolved
				// from this point on.
				stopTimers();
				UI.stopProgressDialog(SGLevel3Model.class);

				final JSONObject tmpOInfoObject = ((SFTransObject) obj[0])
						.getOInfoObject();

				// The partner's pick is read under their user id. When it is missing or not
				// positive, the partner is given the opposite of my pick, so the round always
				// counts as a mismatch.
				if (tmpOInfoObject != null
						&& tmpOInfoObject.optInt(mSGInfo.getPartnerInfo().mUserID) > 0) {
					mUserChoice = tmpOInfoObject.optInt(mSGInfo.getPartnerInfo().mUserID);
				} else {
					mUserChoice = (mMyChoice == RIGHT_IMAGE ? LEFT_IMAGE
							: RIGHT_IMAGE);
				}

				// Index of the half chosen by the partner, as shown on screen
				final int tmpHalf_id;

				// Converts the partner's bitmap-order choice back to a screen slot. Example: the
				// partner chose LEFT_IMAGE and the pair is inverted, so that bitmap sits in the
				// right slot, index 1.
				if (mUserChoice == LEFT_IMAGE) {
					tmpHalf_id = mInvertChoice ? 1 : 0;
				} else {
					tmpHalf_id = mInvertChoice ? 0 : 1;
				}

				// Если выбор не совпал
				final Runnable tmpNotEqual = new Runnable() {

					@Override
					public void run() {
						if (!mIsDead) {
							// Mismatch sequence: the right half flies to the multiplier, the
							// multiplier resets, the left half moves to the last life slot (lives
							// - 1), a life is removed, and then the next pair or game over
							// follows.
							mLevel3AnimatorUI.moveRightHalfToMultiplier(
									getCurrentMultiplier(), mLevel3UI
											.getMultiplierTextCoords(),
									mLevel3UI.getMultiplierTextSize(),
									new IListener() {

										@Override
										public void onCall(Object... obj) {
											if (!mIsDead) {
												dropMultiplier();
												mLevel3AnimatorUI
														.moveLeftHalfToLivesBoard(
																mLivesBarModel
																		.getLives() - 1,
																new IListener() {

																	@Override
																	public void onCall(
																			Object... obj) {
																		if (!mIsDead) {
																			mLivesBarModel
																					.removeLife(new IListener() {
																						@Override
																						public void onCall(
																								Object... args) {
																							if (!mIsDead) {
																								tryNextLevel();
																							}
																						}
																					});
																		}
																	}
																});
											}
										}
									});
						}
					}
				};

				// Если выбор совпал.
				Runnable tmpEqual = new Runnable() {

					@Override
					public void run() {
						if (!mIsDead) {
							// Match sequence: a life animates to the multiplier, the multiplier
							// grows by this round's bonus, and then the next pair or game over
							// follows.
							mLevel3AnimatorUI.moveLifeToMultiplier(
									getCurrentMultiplier(), mLevel3UI
											.getMultiplierTextCoords(),
									mLevel3UI.getMultiplierTextSize(),
									new IListener() {

										@Override
										public void onCall(Object... obj) {
											if (!mIsDead) {
												incMultiplier(mMultiplierNum,
														new IListener() {

															@Override
															public void onCall(
																	Object... args) {
																if (!mIsDead) {
																	tryNextLevel();
																}
															}
														});
											}
										}
									});
						}
					}
				};

				// The reveal completes before the equal or not-equal text appears, and the
				// matching sequence runs AFTER_SHOW_CHOICE_DELAY_MS later. The mMyChoice != 0 test
				// makes a round without my click count as a mismatch even when both values are 0.
				mLevel3AnimatorUI.showChoice(tmpHalf_id,
						AFTER_SHOW_CHOICE_DELAY_MS, 1,
						new IListener() {
							public void onCall(Object... obj) {
								if (!mIsDead) {
									if (mMyChoice == mUserChoice
											&& mMyChoice != 0) {
										mLevel3AnimatorUI.showEqualText(tmpHalf_id);
										mHandler.postDelayed(tmpEqual,
												AFTER_SHOW_CHOICE_DELAY_MS);
									} else {
										mLevel3AnimatorUI.showNotEqualText(tmpHalf_id);
										mHandler.postDelayed(tmpNotEqual,
												AFTER_SHOW_CHOICE_DELAY_MS);
									}
								}
							}
						});
			}
		}
	};

	/**
	 * Обработчик события выхода игрока.
	 */
	private SFEventsListener mOnUserExit = new SFEventsListener() {

		@Override
		public void invoke(Object... obj) {
			if (!mIsDead) {
				JSONObject tmpOInfoObject = ((SFTransObject) obj[0])
						.getOInfoObject();
				Out._l("sm_SHOW_EXIT :: SGLevel3Model :: invoke ");

				if (tmpOInfoObject != null
						&& tmpOInfoObject.optJSONArray("players") != null) {
					JSONArray tmpArr = tmpOInfoObject.optJSONArray("players");
					if (tmpArr.size() > 0) {
						for (int i = 0; i < tmpArr.size(); i++) {
							// Only the partner's id in the players array counts; other players
							// leaving the room are ignored.
							if (SMJsonObject.optSafeString(tmpArr, i)
									.equalsIgnoreCase(
											mSGInfo.getPartnerInfo().mUserID)) {
								// Снимаем событие выхода.
								SFEventDispatcher.getInstance().removeEvent("userLeftRoom");
								showUserExit();
								break;
							}
						}
					}
				}
			}
		}
	};

	// Прирост множителя за текущий выбор; если больше 1, показывается бонус.
	private int mMultiplierNum = 0;

	// Всего множителей за уровень.
	private int mMultiplierTotal = 0;

	// Множитель в текущей комбинации
	private int mMultiplierCurrent = 0;

	/**
	 * Timer for level
	 */
	private Runnable mGameTimer = new Runnable() {
		@Override
		public void run() {
			if (!mIsDead) {
				// Pre-decrement: startGameTimer sets 31 and posts immediately, so the first tick
				// shows 30.
				if (--mGameTimerSecondsLeft > 0) {
					mGameToolbarUI.setTimerValue(mGameTimerSecondsLeft);
					// Each tick waits for the remaining time split evenly over the seconds left.
					// Example: 30000 ms over 30 s gives 1000 ms; after a 2 s correction, 28000 ms
					// over 30 s gives about 933 ms.
					long tmpTimerMS = Math
							.round((mLevelEndTime - System.currentTimeMillis())
									/ mGameTimerSecondsLeft);
					mHandler.removeCallbacks(this);
					mHandler.postDelayed(this, tmpTimerMS);
				} else {
					// The progress dialog stays up until level3Res arrives, and mShowChoose closes
					// it.
					UI.showProgress(SGLevel3Model.class, null, UI.getUIContext().getString(R.string.loading_data));
					onGameTimeEnd();
				}
			}
		}
	};

	/**
	 * Kept so reloadPics can retry the same pair on the next server.
	 */
	private int mLastImagePairId = 0;

	// For game timer (in seconds)
	private int mGameTimerSecondsLeft = 60;

	private int mPointsNum = 0;

	// Выбор партнёра.
	private int mUserChoice = 0;

	// Мой выбор.
	private int mMyChoice = 0;

	// Показывает в случае, если картинку отображаем наоборот
	private boolean mInvertChoice = false;

	// Время на одну пару картинок (в секундах)
	private final int TIME_PER_PAIR = 30;

	// if top100 was received
	private boolean mTop100ready = false;

	/**
	 * Number of one-second waits showScores makes before it switches to the scores screen.
	 */
	private int mTop100TimerSeconds = 3;

	// Слушатель получения Топ-100
	private SFEventsListener mTop100responder = new SFEventsListener() {
		@Override
		public void invoke(final Object... obj) {
			if (!mIsDead) {
				stopExitTimer();
				mTop100ready = true;
				showScores();
			}
		}
	};

	// Текущее количество очков игры у меня
	private int mMyTotalPoints = 0;

	// Текущее количество очков игры у противника.
	private int mPartnerTotalPoints = 0;

	/**
	 * Watchdog delay. If no expected server reply or image arrives within it, mExitLevel ends the
	 * level.
	 */
	private int mLevelExitTimeOut = 15 * 1000;

	/**
	 * Watchdog action: it marks the exit, runs showGameOver without waiting for the server, and
	 * tells the player the connection with the partner was lost.
	 */
	private Runnable mExitLevel = new Runnable() {

		public void run() {
			if (!mIsDead) {
				mInExitProcess = true;
				showGameOver();
				UI.createSystemAlert(UI.getUIContext().getString(R.string.no_connection_with_player));
			}
		}
	};

	/**
	 * Set by stopAndDestruct; every method and callback returns early once it is true, which makes
	 * teardown final.
	 */
	private boolean mIsDead = false;

	/**
	 * Order matters: the servers and the picture queue must exist before the level view raises
	 * LEVEL3_ADDED, because that handler calls loadPics, which also needs the loader from
	 * initImageLoader.
	 */
	public SGLevel3Model(final SuperGameManager superGameManager,
			final JSONArray thirdLevelPicsArray) {
		if (!mIsDead) {
			mHandler = new Handler();
			mSGInfo = superGameManager.getSGInfo();
			mGameToolbarUI = superGameManager.getGameToolBarUI();
			mLivesBarModel = superGameManager.getLivesBarModel();
			mParentManager = superGameManager;
			initPicsServers(UI.getUIContext().getResources()
					.obtainTypedArray(R.array.servers));
			initPicsArray(thirdLevelPicsArray);
			initLevelUI();
			initImageLoader();
			AppStateManager.addEvent("APP_RESUMED", mOnResume);
		}
	}

	/**
	 * Called only from the LEVEL3_ADDED handler, because it reads the half coordinates from the
	 * level view.
	 */
	private void initAnimationLayer() {
		if (!mIsDead) {
			mLevel3AnimatorUI = new Level3AnimatorUI(
					mLivesBarModel.getMyAvaCoords(),
					mLivesBarModel.getPlayerAvaCoords(),
					mLivesBarModel.getLivesCoords(),
					mLivesBarModel.getLiveSize(), mLevel3UI.getHalfsCoords(),
					mLevel3UI.getHeartHalfSize());
			if (mParentManager != null) {
				mParentManager.addAnimationLayer(mLevel3AnimatorUI);
			}
		}
	}

	private void initPicsArray(final JSONArray mPicsArray) {
		if (!mIsDead) {
			mPicsArrayList = new ArrayList<>(mPicsArray.size());

			for (int i = 0; i < mPicsArray.size(); i++) {
				mPicsArrayList.add(mPicsArray.optInt(i));
			}

			// The caller's JSON array is emptied after its ids are copied into the local list.
			mPicsArray.clear();
		}
	}

	private void initLevelUI() {
		if (!mIsDead) {
			mLevel3UI = new Level3UI();
			addLevel3Events();
			mParentManager.getGameManager().changeCentralView(mLevel3UI);
		}
	}

	private void addLevel3Events() {
		if (!mIsDead) {
			mLevel3UI.addEvent("LEVEL3_ADDED", new IEventsListener() {

				@Override
				public void invoke(final Object... obj) {
					if (!mIsDead) {
						// Server events are registered only once the view is in place, and the
						// watchdog starts while the first pair loads.
						initAnimationLayer();
						addImsEvents();
						loadPics();
						mGameToolbarUI.changeLevelHighlight(3);
						startExitTimer();
						showWizard();
					}
				}

			});

			// when user chooses one picture between two
			mLevel3UI.addEvent("IMAGE_CLICKED", new IEventsListener() {

				@Override
				public void invoke(final Object... obj) {
					if (!mIsDead) {
						// Clicks are disabled before handling, so only one pick is taken per pair;
						// obj[0] is true for the left slot.
						mLevel3UI.setImagesClickable(false);
						onImageClicked((Boolean) obj[0]);
					}
				}
			});
		}
	}

	private void showWizard() {
		if (!mIsDead) {
			WizardsManager.showWizard(
					WIZARD_TYPE,
					UI.getUIContext().getString(R.string.level3),
					UI.getUIContext().getString(
							R.string.get_best_picture_level3));
		}
	}

	private void initImageLoader() {
		if (!mIsDead) {
			mImagePairLoader = new Level3ImagePairLoader();

			mImagePairLoader.addEvent("IMAGE_PAIR_LOADED", new IEventsListener() {

				@Override
				public void invoke(final Object... obj) {
					// A pair that arrives after teardown is recycled at once. A result that is not
					// exactly two non-null bitmaps is treated as a failed load and retried on the
					// next server.
					if (mIsDead) {
						// free bitmaps - they are loaded after level death
						if (obj != null && obj.length == 2 && obj[0] != null
								&& obj[1] != null) {
							BitmapManager.recycle((Bitmap) obj[0],
									(Bitmap) obj[1]);
						}
					} else if (obj != null && obj.length == 2 && obj[0] != null
							&& obj[1] != null) {
						onImagePairLoaded((Bitmap) obj[0], (Bitmap) obj[1]);
					} else {
						reloadPics();
					}
				}
			});
		}
	}

	private void tryNextLevel() {
		if (!mIsDead) {
			// The game continues only while lives remain and pairs are left; otherwise the level
			// ends.
			if (mLivesBarModel.getLives() > 0 && mPicsArrayList.size() > 0) {
				mLevel3AnimatorUI.resetHalfsStartCoords();
				loadPics();
				return;
			}

			if (StartupVars.TEST_BUILD) {
				Toast.makeText(UI.getUIContext(), "GAME OVER from reloadPics()",
						Toast.LENGTH_LONG).show();
			}
			showGameOver();
		}
	}

	/**
	 * If user exited
	 */
	private void showUserExit() {
		if (!mIsDead) {
			final Resources tmpResources = UI.getUIContext().getResources();
			final TypedArray tmpDecide = tmpResources
					.obtainTypedArray(R.array.decide);
			final UserInfo tmpPartnerInfo = mSGInfo.getPartnerInfo();

			stopTimers();
			removeImsEvents();

			// Partners with mGender greater than 0 are named; the rest get the generic user
			// string. The verb form comes from the three decide strings, picked by gender.
			final String tmpMessage = (tmpPartnerInfo.mGender > 0 ? tmpPartnerInfo.mUserName
					: tmpResources.getString(R.string.user))
					+ " "
					+ UserInfoManager.getInstance().getGenderDeclension(
							tmpDecide.getString(0), tmpDecide.getString(1),
							tmpDecide.getString(2), tmpPartnerInfo.mGender)
					+ " " + tmpResources.getString(R.string.player_exited);

			UI.showSystemAlert(tmpMessage, new IListener() {

				@Override
				public void onCall(Object... args) {
					if (!mIsDead) {
						mParentManager.newGame();
					}
				}
			});
			// The typed array is recycled right after the message is built; the alert callback
			// does not use it.
			tmpDecide.recycle();
		}
	}

	private int getCurrentMultiplier() {
		return mMultiplierCurrent;
	}

	/**
	 * Increases current multiplier value
	 * 
	 * @param val
	 * @param listener
	 *            - fired when animation completed
	 */
	private void incMultiplier(int val, final IListener listener) {
		if (!mIsDead) {
			// mMultiplierCurrent grows by the round bonus, while mMultiplierTotal counts matched
			// rounds. Example: current 1, bonus 4 and 45 points gives 5 × 45 = 225 animated to the
			// toolbar.
			mMultiplierCurrent += val;
			++mMultiplierTotal;
			mLevel3UI.setMultiplierText(mMultiplierCurrent);
			mLevel3AnimatorUI.showPointsToGameToolBar(mMultiplierCurrent
					* mPointsNum, mLevel3UI.getXTextCoords(),
					mLevel3UI.getXTextSize(),
					mGameToolbarUI.getPointsCoords(),
					mGameToolbarUI.getPointsSize(), new IListener() {

						@Override
						public void onCall(Object... obj) {
							if (!mIsDead) {
								// The toolbar shows the score that mSGInfo.addPoints returns once
								// the points animation finishes, and only then does the caller's
								// listener run.
								mGameToolbarUI
										.setScoreValue(mSGInfo
												.addPoints(
														mMultiplierCurrent
																* mPointsNum,
														3,
														1,
														mMultiplierTotal));
								if (listener != null) {
									listener.onCall();
								}
							}
						}
					});
		}
	}

	/**
	 * Removes multiplier from current game.
	 */
	private void dropMultiplier() {
		if (!mIsDead) {
			// The round bonus and the current multiplier reset, but mMultiplierTotal keeps its
			// count.
			mMultiplierNum = 0;
			mMultiplierCurrent = 0;
			mLevel3UI.setMultiplierText(0);
		}
	}

	private void onGameStarted() {
		if (!mIsDead) {
			UI.stopProgressDialog(SGLevel3Model.class);
			mLevel3UI.setImagesClickable(true);
			startGameTimer();
		}
	}

	private void startGameTimer() {
		if (!mIsDead) {
			// Set to 31 rather than 30 because the first tick decrements before it displays.
			mGameTimerSecondsLeft = 31;
			if (mHandler != null) {
				mHandler.removeCallbacks(mGameTimer);
				mHandler.post(mGameTimer);
			}
		}
	}

	/**
	 * Stops game timer.
	 */
	private void stopGameTimer() {
		if (!mIsDead) {
			// Only the game timer is cancelled here; stopTimers also cancels the watchdog.
			mGameTimerSecondsLeft = 0;
			if (mGameToolbarUI != null) {
				mGameToolbarUI.setTimerValue(0);
			}
			if (mHandler != null) {
				mHandler.removeCallbacks(mGameTimer);
			}
		}
	}

	/**
	 * On local game timer has ended
	 */
	private void onGameTimeEnd() {
		if (!mIsDead) {
			mGameToolbarUI.setTimerValue(0);
			startExitTimer();

			mLevel3UI.setImagesClickable(false);

			if (mMyChoice == 0) {
				SGLevel3Requests.result(null);
			}
		}
	}

	/**
	 * Loads the next image pair from the first pictures server.
	 */
	private void loadPics() {
		if (!mIsDead) {
			mMyChoice = 0;
			mUserChoice = 0;
			UI.showProgress(SGLevel3Model.class, null,  UI.getUIContext().getString(R.string.loading_data));

			// Removes the head id. tryNextLevel checks that the list is not empty before each
			// later call.
			mLastImagePairId = mPicsArrayList.remove(0);

			// The picture URL is the current server's base followed by the pair id and ".jpg".
			mImagePairLoader.loadImage(mPicsServersUrlList.get(0)
					+ mLastImagePairId + ".jpg");
		}
	}

	private void initPicsServers(final TypedArray gateWays) {
		if (!mIsDead) {
			mPicsServersUrlList = new ArrayList<>(gateWays.length());
			final List<String> tmpList = new ArrayList<>();
			for (int i = 0; i < gateWays.length(); i++) {
				// When the platform prefix matches neither value, an error is logged and thrown
				// and caught at once, so the loop continues with an empty prefix segment.
				String tmpPrefix = "";
				if (AuthManager.PLATFORM_PREFIX
						.equalsIgnoreCase("0xE00000000000000L")) {
					tmpPrefix = "fb";
				} else if (AuthManager.PLATFORM_PREFIX
						.equalsIgnoreCase("0xC00000000000000L")) {
					tmpPrefix = "vk";
				} else {
					Exception e = new Exception(
							"Level3UI :: loadPics :: unknown tmpPrefix for gate!");
					Out.err(e);
					try {
						throw e;
					} catch (Exception ignored) {
					}
				}

				final StringBuilder tmpStringBuilder = new StringBuilder();
				final String tmpLang = GeneralInfo.getInstance().getLocale();
				final String tmpServer = gateWays.getString(i);
				// Example: server "host" without a trailing slash and locale "en" gives protocol +
				// "//host/" + prefix + "/sweetMatchPics/en/". Any locale containing "ru" adds no
				// language folder.
				tmpStringBuilder
						.append(GeneralInfo.getInstance().getProtocol())
						.append("//")
						.append(tmpServer)
						.append(tmpServer.substring(tmpServer.length() - 1)
								.equalsIgnoreCase("/") ? "" : "/")
						.append(tmpPrefix)
						.append("/")
						.append("sweetMatchPics/")
						.append(tmpLang.contains("ru") ? "" : tmpLang + "/");
				tmpList.add(i, tmpStringBuilder.toString());
				tmpStringBuilder.setLength(0);
			}
			// Shuffle the servers order
			int tmpSize = tmpList.size();
			for (int i = 0; i < tmpSize; i++) {
				// Each pass removes a random remaining entry, so the result is a random ordering
				// of all servers.
				final String tmpUrl = tmpList.remove(new Random().nextInt(tmpList
						.size()));
				mPicsServersUrlList.add(tmpUrl);
			}
			gateWays.recycle();
		}
	}

	/**
	 * Show two loaded images
	 * 
	 * @param left
	 * @param right
	 */
	private void onImagePairLoaded(Bitmap left, Bitmap right) {
		if (mIsDead) {
			BitmapManager.recycle(left, right);
		} else {
			stopExitTimer();
			// ceil of a value in [0,2) is 2 when the value is above 1, so about half of the pairs
			// are shown swapped.
			mInvertChoice = (int) Math.round(Math.ceil(Math.random() * 2)) == 2;

			if (mInvertChoice) {
				mLevel3UI.setImages(right, left);
			} else {
				mLevel3UI.setImages(left, right);
			}

			// Announces that this player is ready, sending the current points; the reply is
			// level3NextStep, which the restarted watchdog waits for.
			SGLevel3Requests.nextStep(mSGInfo.getPoints());
			startExitTimer();
		}
	}

	/**
	 * If loading of pics is not gone well - we should try new url
	 */
	private void reloadPics() {
		if (!mIsDead) {
			// The failing server is dropped for the rest of the level, not only for this pair.
			mPicsServersUrlList.remove(0);

			if (mPicsServersUrlList.size() > 0) {
				mImagePairLoader.loadImage(mPicsServersUrlList.get(0)
						+ mLastImagePairId + ".jpg");
			} else {
				if (StartupVars.TEST_BUILD) {
					Toast.makeText(UI.getUIContext(),
							"GAME OVER from reloadPics()", Toast.LENGTH_LONG)
							.show();
				}
				// With no servers left, the level ends the same way as a watchdog timeout.
				mExitLevel.run();
			}
		}
	}

	/**
	 * Show the result for this level. isLeftImage - user choice.
	 * 
	 * @param isLeftImage
	 */
	private void onImageClicked(final boolean isLeftImage) {
		if (!mIsDead) {
			if (isLeftImage) {
				// Maps the clicked screen slot back to bitmap order, so both players' choices can
				// be compared even when each sees a different layout.
				mMyChoice = mInvertChoice ? RIGHT_IMAGE
						: LEFT_IMAGE;
			} else {
				mMyChoice = mInvertChoice ? LEFT_IMAGE
						: RIGHT_IMAGE;
			}

			mLevel3AnimatorUI
					.showChoice(isLeftImage ? 0 : 1, 0);

			final int tmpPrevPointsNum = mPointsNum;

			// The points earned equal the seconds left; clicking with 20 seconds left adds 20.
			mPointsNum += mGameTimerSecondsLeft;

			// Fast picks earn a bonus multiplier. Example: 29 seconds left gives 34 > 30, so 4 and
			// the bonus is shown; 25 seconds left gives 30, which is not above 30, so 1.
			mMultiplierNum = mGameTimerSecondsLeft + 5 > 30 ? mGameTimerSecondsLeft
					+ 5 - 30
					: 1;

			if (mMultiplierNum > 1) {
				mLevel3AnimatorUI.showBonus(mMultiplierNum);
			}

			// Reports this round's multiplier to mSGInfo with zero points; the points themselves
			// are added later in incMultiplier.
			mSGInfo.addPoints(0, 3, mMultiplierNum);

			SGLevel3Requests.result(mMyChoice);
			mLevel3AnimatorUI.showPointsFromTimerToPoints(tmpPrevPointsNum,
					mGameTimerSecondsLeft, mGameToolbarUI.getTimerCoords(),
					mGameToolbarUI.getTimerSize(),
					mLevel3UI.getPointsTextCoords(),
					mLevel3UI.getPointsTextSize(), new IListener() {

						@Override
						public void onCall(Object... obj) {
							if (!mIsDead) {
								mLevel3UI.setPointsText(mPointsNum);
							}
						}
					});
		}
	}

	/**
	 * Ends the level: posts the pair description and waits for the scores.
	 */
	private void showGameOver() {
		if (!mIsDead) {
			UI.stopProgressDialog(SGLevel3Model.class);
			// The pair description is posted only once per level.
			if (!mGameOverShown) {
				mGameOverShown = true;
				showPairDesc();
			}
			// Normal path: wait for topReady, with the watchdog as a fallback. Exit path: the
			// scores show after one second without waiting for the server.
			if (!mInExitProcess) {
				SFEventDispatcher.getInstance().addEvent("topReady",
						mTop100responder);
				SGLevel3Requests.gameOver();
				startExitTimer();
			} else {
				mTop100ready = true;
				mTop100TimerSeconds = 0;
				showScores();
			}
		}
	}

	/**
	 * Countdown example: it starts at 3 and runs at 1, 2, 3 and 4 seconds, seeing 2, 1, 0 and -1.
	 * The scores appear at -1 if the top 100 is ready. Set to 0 first, it shows them after 1
	 * second.
	 */
	private void showScores() {
		if (!mIsDead && mHandler != null) { // Need to wait for new top100
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!mIsDead) {
						mTop100TimerSeconds--;

						if (mTop100TimerSeconds >= 0) {
							mHandler.postDelayed(this, 1000);
							return;
						} else if (mTop100ready) {
							mParentManager.removeAnimation(mLevel3AnimatorUI);
							mParentManager.showScores(mMyTotalPoints,
									mPartnerTotalPoints);
						}
					}
				}
			}, 1000);
		}
	}

	private void showPairDesc() {
		if (!mIsDead) {
			JSONObject tmpPartnerPoints = mSGInfo.getPartnerPoints();
			JSONObject tmpPoints = mSGInfo.getPoints();
			int tmpFirstIndex = 0;
			String tmpPlayerId = mSGInfo.getPartnerInfo().mUserID;

			if (tmpPoints != null && tmpPartnerPoints != null) {
				if (tmpPoints.optJSONObject("level1") != null
						&& tmpPartnerPoints.optJSONObject("level1") != null
						&& tmpPoints.optJSONObject("level1").optInt("mult") > 0
						&& tmpPartnerPoints.optJSONObject("level1").optInt(
								"mult") > 0) {
					// The description index is the average of both players' level-1 multipliers
					// rounded down, minus 1. Example: 3 and 4 give 3.5, then 3, then index 2. It
					// stays 0 when either multiplier is missing or 0, and it is capped at 4.
					tmpFirstIndex = (int) Math.floor(((tmpPoints.optJSONObject(
							"level1").optInt("mult") + tmpPartnerPoints
							.optJSONObject("level1").optInt("mult")) / 2.0f)) - 1;
				}
				final JSONObject tmpScoresObj = new JSONObject();
				tmpScoresObj.put(GeneralInfo.getInstance().getUserID(),
						tmpPoints);
				tmpScoresObj.put(tmpPlayerId, tmpPartnerPoints);
				// The returned array holds my total first and the partner's total second; both are
				// shown by showScores.
				int[] tmpTotalPoints = SGLevel3Requests.addToTop100(
						tmpPlayerId, tmpScoresObj);
				mMyTotalPoints = tmpTotalPoints[0];
				mPartnerTotalPoints = tmpTotalPoints[1];
			}

			if (tmpFirstIndex > 4) {
				tmpFirstIndex = 4;
			}

			final Resources tmpResources = UI.getUIContext().getResources();
			final String tmpPairDes_1 = tmpResources
					.getStringArray(R.array.pair_desc_1)[tmpFirstIndex];
			final StringBuilder tmpSbPairDesc = new StringBuilder();

			tmpSbPairDesc.append(
					tmpResources.getString(R.string.congratulations)).append(
					" ");
			tmpSbPairDesc.append(tmpPairDes_1);

			// A second description is appended only when the award position is 0 or greater.
			int tmpSecondIndex = mSGInfo.calculateAwardPosition();
			if (tmpSecondIndex > -1) {
				final String tmpPairDes_2 = tmpResources
						.getStringArray(R.array.pair_desc_2)[tmpSecondIndex];
				tmpSbPairDesc.append(" ").append(tmpPairDes_2);
			}

			final MessageObject tmpMsgFromGame = new MessageObject();

			tmpMsgFromGame.mMessage = tmpSbPairDesc.toString();
			tmpMsgFromGame.mUserID = tmpPlayerId;
			tmpMsgFromGame.mType = 12;
			tmpMsgFromGame.mMsgTime = DateManager.getInstance().getDateGMT()
					.getTime();
			MessageManager.getInstance().addMessage(tmpMsgFromGame);
			tmpSbPairDesc.setLength(0);
			// The description is stored as a message from the partner's id, and then a question
			// about the partner is shown.
			QuestionShowManager.showQuestion(mSGInfo.getPartnerInfo());
		}
	}

	/**
	 * Starts timer which forces exit current level.
	 */
	private void startExitTimer() {
		if (!mIsDead && mHandler != null) {
			mHandler.removeCallbacks(mExitLevel);
			mHandler.postDelayed(mExitLevel, mLevelExitTimeOut);
		}
	}

	/**
	 * Stops timer which forces exit current level.
	 */
	private void stopExitTimer() {
		if (!mIsDead && mHandler != null) {
			mHandler.removeCallbacks(mExitLevel);
		}
	}

	/**
	 * Add events from ims.
	 */
	private void addImsEvents() {
		if (!mIsDead) {
			SFEventDispatcher.getInstance().addEvent("level3NextStep",
					mStartLevelPart);
			SFEventDispatcher.getInstance().addEvent("level3Res", mShowChoose);
			SFEventDispatcher.getInstance().addEvent("timeCorrection",
					mTimeCorrection);
			SFEventDispatcher.getInstance().addEvent("userLeftRoom",
					mOnUserExit);
		}
	}

	/**
	 * Remove events from ims.
	 */
	private void removeImsEvents() {
		if (!mIsDead) {
			SFEventDispatcher.getInstance().removeEvent("level3NextStep",
					mStartLevelPart);
			SFEventDispatcher.getInstance().removeEvent("level3Res",
					mShowChoose);
			SFEventDispatcher.getInstance().removeEvent("timeCorrection",
					mTimeCorrection);
			SFEventDispatcher.getInstance().removeEvent("userLeftRoom",
					mOnUserExit);
			SFEventDispatcher.getInstance().removeEvent("topReady",
					mTop100responder);
		}
	}

	private void stopTimers() {
		if (!mIsDead) {
			stopExitTimer();
			stopGameTimer();
		}
	}

	public void stopAndDestruct() {
		if (!mIsDead) {
			UI.stopProgressDialog(SGLevel3Model.class);
			removeImsEvents();
			AppStateManager.removeEvent("APP_RESUMED", mOnResume);
			// Listeners are removed before mIsDead is set, because every method, including
			// removeImsEvents, returns early once it is true.
			mIsDead = true;

			mExitLevel = null;

			mGameTimer = null;
			mGameTimerSecondsLeft = 60;
			mGameToolbarUI = null;
			if (mHandler != null) {
				// Clears every pending runnable, including the game timer, the watchdog, the
				// delayed match sequences and the scores countdown.
				mHandler.removeCallbacksAndMessages(null);
				mHandler = null;
			}
			// The loader's event is removed before it is destroyed. A pair that still arrives is
			// recycled by the listener's mIsDead branch.
			if (mImagePairLoader != null) {
				mImagePairLoader.removeEvent("IMAGE_PAIR_LOADED");
				mImagePairLoader.stopAndDestruct();
				mImagePairLoader = null;
			}
			mInExitProcess = false;
			mInvertChoice = false;
			mLastImagePairId = 0;
			if (mLevel3AnimatorUI != null) {
				if (mParentManager != null) {
					mParentManager.removeAnimation(mLevel3AnimatorUI);
				}
				mLevel3AnimatorUI.stopAndDestruct();
				mLevel3AnimatorUI = null;
			}
			if (mLevel3UI != null) {
				mLevel3UI.removeEvent("LEVEL3_ADDED");
				mLevel3UI.removeEvent("IMAGE_CLICKED");
				mLevel3UI.stopAndDestruct();
				mLevel3UI = null;
			}
			mLevelEndTime = 0;
			mLevelExitTimeOut = 15 * 1000;
			mLivesBarModel = null;
			mMultiplierCurrent = 0;
			mMultiplierNum = 0;
			mMultiplierTotal = 0;
			mMyChoice = 0;
			mMyTotalPoints = 0;
			mOnUserExit = null;
			mParentManager = null;
			mPartnerTotalPoints = 0;
			if (mPicsArrayList != null) {
				mPicsArrayList.clear();
				mPicsArrayList = null;
			}
			if (mPicsServersUrlList != null) {
				mPicsServersUrlList.clear();
				mPicsServersUrlList = null;
			}
			mPointsNum = 0;
			mSGInfo = null;
			mShowChoose = null;
			mStartLevelPart = null;
			mTimeCorrection = null;
			mTop100ready = false;
			mTop100responder = null;
			mTop100TimerSeconds = 3;
			mUserChoice = 0;
		}
	}
}
