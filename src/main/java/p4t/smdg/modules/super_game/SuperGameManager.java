/*
 * Drives a three-level mini game inside the parent game screen. A phase field moves from level one
 * through level two and level three to a score view, and each step creates the next level model
 * and destroys the previous one. An app pause posts a delayed runnable; if the app is not resumed
 * in time, it tells the game server to stop and tears down or pauses the current level. On resume,
 * the state recorded at pause decides whether to restart level one, start a new game, or ask the
 * user through an alert. Each entry point returns early once stopAndDestruct has set the inherited
 * dead flag, and that method unregisters the app events and releases every owned model and dialog.
 */
package p4t.smdg.modules.super_game;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;

import net.sf.json.JSONArray;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.server.sf.Responder;
import p4t.smdg.core.framework.server.sf.SFInterface;
import p4t.smdg.core.framework.server.sf.SFTransObject;
import p4t.smdg.modules.game.GameManager;
import p4t.smdg.modules.game.game_toolbar.GameToolbarUI;
import p4t.smdg.modules.game.main_view.cards.CardManager;
import p4t.smdg.modules.game.main_view.cards.assets.HeartState;
import p4t.smdg.modules.super_game.level1.SGLevel1Model;
import p4t.smdg.modules.super_game.level2.SGLevel2Model;
import p4t.smdg.modules.super_game.level3.SGLevel3Model;
import p4t.smdg.modules.super_game.lives_bar.LivesBarModel;
import p4t.smdg.modules.super_game.score_new.ScoreModelNew;

public class SuperGameManager extends EventDispatcher
{
	//////////////////////////////////
	// Constants and enums
	//////////////////////////////////
	
	// Enumeration of super phases
	private enum SGGamePhase { LEVEL1, LEVEL2, LEVEL3, SCORES }; 
	// States of first level before pause
	public enum BeforePauseState { NO_SUPER_GAME, SUPER_GAME_STARTED_SILENT, SUPER_GAME_STARTED_VISIBLE };
	
	//////////////////////////////////
	// Variables
	//////////////////////////////////
	
	// Essential managers
	private GameManager mParentManager = null;
	
	private SGLevel1Model mSGLevel1Model = null;
	private SGInfo mSGInfo = null;
	private SGLevel2Model mSGLevel2Model = null;
	private SGLevel3Model mSGLevel3Model = null;
	private LivesBarModel mLivesBarModel = null;
	
	/**
	 * Bound to the looper of the constructing thread, so the delayed disconnect runs on that
	 * thread.
	 */
	private Handler mHandler = null;
	/**
	 * Written by the pause listener and read by the resume listener after a timeout.
	 */
	private BeforePauseState mBeforePauseState = null;
	/**
	 * True when the last timeout only paused level one, so resume can restart that same model
	 * instead of rebuilding the game.
	 */
	private boolean mNothingIsDestructed = true;
	private SGGamePhase mSGGamePhase = null;
	
	private IEventsListener mOnPause = new IEventsListener()
	{
		@Override
		public void invoke(Object... obj)
		{
			// While a restart alert is showing, a new pause must not overwrite the state that the
			// alert is acting on.
			if (mIsDead || mRestartAlert != null)
				return;
			
			// This default also covers the SCORES phase and a null phase; only level one asks its
			// model, because it may run before or during a super game.
			mBeforePauseState = BeforePauseState.NO_SUPER_GAME;
			
			if (mSGGamePhase == SGGamePhase.LEVEL1 && mSGLevel1Model != null)
			{
				mBeforePauseState = mSGLevel1Model.getLevelState();
			}
			else
			{
				// For another level states
				if (mSGGamePhase == SGGamePhase.LEVEL2 || mSGGamePhase == SGGamePhase.LEVEL3)
				{
					mBeforePauseState = BeforePauseState.SUPER_GAME_STARTED_VISIBLE;
				}
			}
			
			// Disconnect if the app stays paused for 10 seconds
			mHandler.removeCallbacks(mDisconnectOnPause);
			// Removing the callback first keeps a single pending disconnect when pause fires more
			// than once.
			mHandler.postDelayed(mDisconnectOnPause, 10000L);
		}
	};
	
	/**
	 * Non-null while the "game was stopped" alert is showing; it blocks pause handling and the
	 * disconnect runnable until the user answers.
	 */
	private AlertDialog mRestartAlert = null;
	/**
	 * Set by the disconnect runnable; resume acts only when it is true, so a short pause simply
	 * cancels the disconnect.
	 */
	private boolean mTimeoutHasBeen = false;
	
	private IEventsListener mOnResume = new IEventsListener()
	{
		@Override
		public void invoke(Object... obj)
		{
			if (mIsDead)
				return;
			
			// Cancel pending disconnect
			mHandler.removeCallbacks(mDisconnectOnPause);
			
			// Restart game by different way
			if (mRestartAlert == null && mTimeoutHasBeen)
			{
				// Cleared first so a later resume without a fresh timeout does nothing.
				mTimeoutHasBeen = false;
				if (mBeforePauseState == BeforePauseState.NO_SUPER_GAME)
				{
					// Example: the app is paused on level one before the super game began, so the
					// runnable only paused the model and left this flag true, and startGame
					// resumes that model.
					if (mNothingIsDestructed)
					{
						if (mSGLevel1Model != null)
						{	
							mSGLevel1Model.startGame();
						}
					}
					else
					{
						// A false flag means a level model was destroyed, so the whole game view
						// must be rebuilt.
						newGame();
					}
				}
				else if (mBeforePauseState == BeforePauseState.SUPER_GAME_STARTED_SILENT)
				{
					// A super game that started silently is restarted without asking the user.
					newGame();
				}
				else if (mSGGamePhase != SGGamePhase.SCORES)
				{
					// A visible super game gets an alert, and the new game starts only after the
					// user answers; nothing is restarted in the SCORES phase.
					mRestartAlert = UI.showSystemAlert(UI.getUIContext().getString(R.string.game_was_stopped), new IListener()
					{
						
						@Override
						public void onCall(Object... args)
						{
							if (!mIsDead)
							{
								mRestartAlert = null;
								newGame();
							}
						}
						
					});
				}
			}
		}
	};
	
	/**
	 * Marks the timeout and stops the current level both on the server and locally.
	 */
	private Runnable mDisconnectOnPause = new Runnable()
	{
		@Override
		public void run()
		{
			if (mIsDead || mRestartAlert != null)
				return;
			
			mTimeoutHasBeen = true;
			switch (mSGGamePhase)
			{
				// Case for first level disconnect
				case LEVEL1:
				{
					sendStopGame();
					
					if (mSGLevel1Model != null)
					{
						// Level one outside the super game is only paused and kept; once the super
						// game has started, the model is destroyed and the flag tells resume to
						// rebuild.
						if (mSGLevel1Model.getLevelState() != BeforePauseState.SUPER_GAME_STARTED_SILENT && mSGLevel1Model.getLevelState() != BeforePauseState.SUPER_GAME_STARTED_VISIBLE)
						{
							mNothingIsDestructed = true;
							mSGLevel1Model.pauseGame();
						}
						else
						{
							mNothingIsDestructed = false;
							mSGLevel1Model.stopAndDestruct();
						}
					}
					
					break;
				}
				case LEVEL2:
				{
					sendStopGame();
					mNothingIsDestructed = false;
					
					if (mSGLevel2Model != null)
					{
						mSGLevel2Model.stopAndDestruct();
					}
					
					break;
				}
				case LEVEL3:
				{
					mNothingIsDestructed = false;
					sendStopGame();
					
					if (mSGLevel3Model != null)
					{
						mSGLevel3Model.stopAndDestruct();
					}
					
					break;
				}
				// Other phases have nothing to destroy
				default:
				{
					// In the score phase no stop request is sent and nothing is torn down.
					mNothingIsDestructed = true;
					break;
				}
			}
		}
	};
	
	/**
	 * Kept so that teardown can dismiss an open quit dialog.
	 */
	AlertDialog mExitDialog = null;
	
	private ScoreModelNew mScoreModel = null;
	
	/**
	 * Builds level one at once and registers the app-state listeners that stopAndDestruct later
	 * removes.
	 */
	public SuperGameManager(GameManager parentManager)
	{
		if (mIsDead)
			return;
		
		mHandler = new Handler();
		mParentManager = parentManager;
	
		mSGInfo = new SGInfo();
		
		initLevel1();
		
		AppStateManager.addEvent("APP_PAUSED", mOnPause);
		AppStateManager.addEvent("APP_RESUMED", mOnResume);
	}
	
	public boolean isSGStarted()
	{
		// Returns false after teardown, when mSGInfo has been released.
		return mSGInfo != null ? mSGInfo.isGameStarted() : false;
	}
	
	public void reloadGame()
	{
		if (mIsDead)
			return;
		
		// Tears everything down to a fresh level one, then notifies the parent so it can refresh.
		clearGame();
		
		initLevel1();
		
		mParentManager.onGameReloaded();
	}
	
	public void clearGame()
	{
		if (mIsDead)
			return;
		
		// Resets the heart colour, which the level models may have changed.
		changeMyCardHeartColor(HeartState.NOTHING);
		
		if (mSGLevel1Model != null)
		{
			mSGLevel1Model.stopAndDestruct();
			mSGLevel1Model = null;
		}
		
		if (mSGLevel2Model != null)
		{
			mSGLevel2Model.stopAndDestruct();
			mSGLevel2Model = null;
		}
		
		if (mSGLevel3Model != null)
		{
			mSGLevel3Model.stopAndDestruct();
			mSGLevel3Model = null;
		}
		
		mSGGamePhase = null;
		
		mSGInfo.stopAndDestruct();
		// Replaced with a fresh instance because isSGStarted and the score model read it.
		mSGInfo = new SGInfo();
	}
	
	public void initLevel1()
	{
		if (mIsDead)
			return;
		
		mSGGamePhase = SGGamePhase.LEVEL1;
		
		// The old level one model is not destroyed here; reloadGame calls clearGame first.
		mSGLevel1Model = new SGLevel1Model(this);
	}
	
	public void showLevel2(boolean amIShouter, long fistActionTime, JSONArray secondLevelGemsArray)
	{
		if (mIsDead)
			return;
		
		mSGGamePhase = SGGamePhase.LEVEL2;
		
		// From level two on, the back button asks for confirmation before quitting.
		BackStackManager.setBackAction(SuperGameManager.class, new IListener()
		{
			@Override
			public void onCall(Object... args)
			{
				if (!mIsDead)
				{
					exitGame();
				}
			}	
		});
		
		if (mSGLevel1Model != null)
		{
			mSGLevel1Model.stopAndDestruct();
			mSGLevel1Model = null;
		}
		
		mSGLevel2Model = new SGLevel2Model(this, amIShouter, fistActionTime, secondLevelGemsArray);
		// The lives bar lasts through levels two and three and is destroyed in showScores.
		mLivesBarModel = new LivesBarModel(this);	
	}
	
	public void newGame()
	{
		if (mIsDead)
			return;
		
		// Starting over goes through the parent's user space, which shows the game view again;
		// this manager does not reset itself here.
		mParentManager.getUserSpaceManager().showGameView(true);
	}
	
	public void exitGame(final IListener listener)
	{
		if (mIsDead)
			return;
		
		// On yes, sends stop to the server and then runs the caller's listener; the no button gets
		// a null listener.
		mExitDialog = UI.showYesNoAlert(UI.getUIContext().getString(R.string.quit_game), new IListener()
			{
				@Override
				public void onCall(Object... args)
				{
					if (!mIsDead)
					{
						mExitDialog = null;
						sendStopGame();
						
						if (listener != null)
							listener.onCall();
					}
				}
			}, null);
	}
	
	protected void exitGame()
	{
		if (mIsDead)
			return;
		
		// On yes, stops the server game and starts a new one; on no, registers the same back
		// action again so a later back press asks again.
		mExitDialog = UI.showYesNoAlert(UI.getUIContext().getString(R.string.quit_game), new IListener()
			{
				@Override
				public void onCall(Object... args)
				{
					if (!mIsDead)
					{
						mExitDialog = null;
						sendStopGame();
						newGame();
					}
				}
			}, new IListener()
			{
				@Override
				public void onCall(Object... args)
				{
					if (!mIsDead)
					{
						BackStackManager.setBackAction(SuperGameManager.class, new IListener()
						{
							@Override
							public void onCall(Object... args)
							{
								if (!mIsDead)
								{
									exitGame();
								}
							}
								
						});
						
						mExitDialog = null;
					}
				}
			});
	}

	// Request that tells server that stop game
	private static void sendStopGame()
	{
		SFTransObject tmpTransObject=new SFTransObject();
		tmpTransObject.setEventName("stopGame");
		tmpTransObject.setRequestType(SFTransObject.GAME_SERVER);
		tmpTransObject.setNULLInfoObject();
		
		// When the server replies, the interface's game request buffer is cleared.
		SFInterface.getInstance().sendRequest(tmpTransObject,new Responder()
		{
			@Override
			public void onResult(Object ... argv)
			{
				SFInterface.getInstance().clearGameRequestBuffer();
			}
		});
	}
	
	public void addAnimationLayer(ObjectUI anim)
	{
		if (mIsDead)
			return;
		
		mParentManager.addAnimationLayer(anim);
	}
	
	public void removeAnimation(ObjectUI anim)
	{
		if (mIsDead)
			return;
		
		mParentManager.removeAnimation(anim);
	}
	
	public void showLevel3(JSONArray picsArray)
	{
		if (mIsDead)
			return;
		
		mSGGamePhase = SGGamePhase.LEVEL3;
		
		if (mSGLevel2Model != null)
		{
			mSGLevel2Model.stopAndDestruct();
			mSGLevel2Model = null;
		}
		
		mSGLevel3Model = new SGLevel3Model(this, picsArray);
	}
	
	/**
	 * Example: myScore 7 and partner 5 give a win flag of true and a total of 12; a tie also gives
	 * true.
	 */
	public void showScores(int myScore, int partnersScore)
	{
		if (mIsDead)
			return;
		
		mSGGamePhase = SGGamePhase.SCORES;
		
		if (mSGLevel3Model != null)
		{
			mSGLevel3Model.stopAndDestruct();
			mSGLevel3Model = null;
		}
		
		mParentManager.removeGameToolbar();
		
		if (mLivesBarModel != null)
		{
			// The lives bar is hidden and destroyed, since it serves only levels two and three.
			mLivesBarModel.getUI().getView().setVisibility(View.GONE);
			mLivesBarModel.stopAndDestruct();
			mLivesBarModel = null;
		}

		mScoreModel = new ScoreModelNew(mSGInfo, (myScore >= partnersScore), myScore + partnersScore);
		getGameManager().changeCentralView(mScoreModel);
	}
	
	// Getters
	public GameManager getGameManager()
		{ return mParentManager; }
	
	public CardManager getCardManager()
		{ return mIsDead ? null : mParentManager.getCardManager(); }
	
	public GameToolbarUI getGameToolBarUI()
		{ return mIsDead ? null : mParentManager.getGameToolBarUI(); }

	public LivesBarModel getLivesBarModel()
		{ return mLivesBarModel; }
	
	public SGInfo getSGInfo()
		{ return mSGInfo; }
	
	public void changeMyCardHeartColor(HeartState color)
	{
		if (mIsDead)
			return;
		
		mParentManager.changeMyCardHeartColor(color);
	}
	
	@Override
	public void stopAndDestruct()
	{
		if (mIsDead)
			return;

		// Set first so that callbacks triggered by the steps below return early; a second call
		// does nothing.
		mIsDead = true;
		
		if (mHandler != null)
		{
			// Cancels a pending disconnect so it cannot run after teardown.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		
		if (mOnPause != null)
		{
			AppStateManager.removeEvent("APP_PAUSED", mOnPause);
			mOnPause = null;
		}
		
		if (mOnResume != null)
		{
			AppStateManager.removeEvent("APP_RESUMED", mOnResume);
			mOnResume = null;
		}
		
		if (mLivesBarModel != null)
		{
			mLivesBarModel.stopAndDestruct();
			mLivesBarModel = null;
		}
		
		mParentManager = null;
		
		if (mSGInfo != null)
		{
			mSGInfo.stopAndDestruct();
			mSGInfo = null;
		}
		
		if (mSGLevel1Model != null)
		{
			mSGLevel1Model.stopAndDestruct();
			mSGLevel1Model = null;
		}
		
		if (mSGLevel2Model != null)
		{
			mSGLevel2Model.stopAndDestruct();
			mSGLevel2Model = null;
		}
		
		if (mSGLevel3Model != null)
		{
			mSGLevel3Model.stopAndDestruct();
			mSGLevel3Model = null;
		}
		
		if (mScoreModel != null)
		{
			mScoreModel.stopAndDestruct();
			mScoreModel = null;
		}
		
		if (mExitDialog != null)
		{
			mExitDialog.dismiss();
			mExitDialog = null;
		}
		
		if (mRestartAlert != null)
		{
			mRestartAlert.dismiss();
			mRestartAlert = null;
		}
		
		// Drops the back action installed by level two or by the exit dialog.
		BackStackManager.clearBackAction(SuperGameManager.class);
		
		mSGGamePhase = null;
		mBeforePauseState = null;
		mNothingIsDestructed = true;
		
		super.stopAndDestruct();
	}
	
}
