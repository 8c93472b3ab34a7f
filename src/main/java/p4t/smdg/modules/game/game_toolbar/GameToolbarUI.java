/*
 * Drives the game toolbar: the score counter, the countdown timer and three level icons, whose
 * view fields stay null until the ON_ADDED_TO_STAGE event looks them up. changeLevelHighlight
 * moves the highlight between levels, and the icon changes themselves run later through
 * AnimationGlobal. The score and timer setters post their text changes to the UI thread. The
 * coordinate and size getters report where the score and timer sit inside the scrollable
 * container. Every entry point checks mIsDead, which stopAndDestruct sets before it drops all view
 * references.
 */
package p4t.smdg.modules.game.game_toolbar;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.modules.super_game.ViewSize;
import p4t.smdg.modules.super_game.level2.Coords;

public class GameToolbarUI extends ObjectUI {
	private TextView mScorerCounter = null;
	private TextView mTxtTimer = null;
	private FrameLayout mFl_1 = null, mFl_2 = null, mFl_3 = null;
	private ImageView mIvLevel1 = null, mIvLevel2 = null, mIvLevel3 = null;
	/**
	 * Level currently highlighted: 0 means none yet, and 1 to 3 select the matching frame and
	 * icon; reset to 0 on destruction.
	 */
	private int mLastLevelSet = 0;
	
	public GameToolbarUI() {
		super(R.layout.m_game_toolbar);
		// The view fields are looked up only once the layout is on stage, so until this event
		// fires they are null.
		addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener(){
			@Override public void invoke(Object ...obj) {
				if(mIsDead)
					return;
				
				onAddedToStage();
			}});
	}

	public void onAddedToStage() {
		if(mIsDead)
			return;
		
		mScorerCounter = (TextView) mMainView.findViewById(R.id.txtScorerCounter);
		// Unlike the other views, the timer is searched in the whole context's hierarchy rather
		// than only in this toolbar's layout.
		mTxtTimer = (TextView) mContext.findViewById(R.id.txtTimer);
		SMFonts.setOtradaTo(mTxtTimer);
		
		mFl_1 = (FrameLayout) mMainView.findViewById(R.id.fl1stLevelIcon);
		mFl_2 = (FrameLayout) mMainView.findViewById(R.id.fl2ndLevelIcon);
		mFl_3 = (FrameLayout) mMainView.findViewById(R.id.fl3dLevelIcon);
		
		mIvLevel1 = (ImageView) mMainView.findViewById(R.id.iv1stLevelIcon);
		mIvLevel2 = (ImageView) mMainView.findViewById(R.id.iv2ndLevelIcon);
		mIvLevel3 = (ImageView) mMainView.findViewById(R.id.iv3dLevelIcon);
	}

	public void changeLevelHighlight(final int level) {
		// Asking for the already highlighted level does nothing; e.g. level 2 while mLastLevelSet
		// is 2 returns here.
		if(mIsDead || level == mLastLevelSet)
			return;
		
		// The previous level, if any, gets its plain icon back and loses its background.
		if (mLastLevelSet > 0) {
			View tmpChangedOld = null;
			ImageView tmpChangedImageOld = null;
			int tmpResIdToChangeOld = -1;
			switch(mLastLevelSet) {
			case 1:
				tmpChangedImageOld = mIvLevel1;
				tmpChangedOld = mFl_1;
				tmpResIdToChangeOld = R.drawable.icon_1level;
				break;
			case 2:
				tmpChangedImageOld = mIvLevel2;
				tmpChangedOld = mFl_2;
				tmpResIdToChangeOld = R.drawable.icon_2level;
				break;
			case 3:
				tmpChangedImageOld = mIvLevel3;
				tmpChangedOld = mFl_3;
				tmpResIdToChangeOld = R.drawable.icon_3level;
				break;
			}

			// A previous value outside 1 to 3 matches no case and leaves the image null, so
			// nothing is scheduled.
			if(tmpChangedImageOld != null) {
				final View oldView = tmpChangedOld;
				final ImageView oldImage = tmpChangedImageOld;
				final int oldResId = tmpResIdToChangeOld;
				// Copied into finals for the anonymous Runnable; the change is deferred through
				// AnimationGlobal with this object and the image passed along, and it re-checks
				// mIsDead because destruction may happen first.
				AnimationGlobal.doHeavyCodeAfterAnimations(new Runnable() {
					@Override public void run() {
						if(mIsDead)
							return;

						oldView.setBackgroundResource(0);
						oldImage.setImageResource(oldResId);
					}
				}, this, tmpChangedImageOld);
			}
		}

		View tmpChanged = null;
		ImageView tmpChangedImage = null;
		int tmpResIdToChange = -1;
		// A level outside 1 to 3 matches no case, so no icon changes, yet the value is still
		// recorded below.
		switch(level) {
		case 1:
			tmpChangedImage = mIvLevel1;
			tmpChanged = mFl_1;
			tmpResIdToChange = R.drawable.icon_1level_;
			break;
		case 2:
			tmpChangedImage = mIvLevel2;
			tmpChanged = mFl_2;
			tmpResIdToChange = R.drawable.icon_2level_;
			break;
		case 3:
			tmpChangedImage = mIvLevel3;
			tmpChanged = mFl_3;
			tmpResIdToChange = R.drawable.icon_3level_;
			break;
		}

		if(tmpChangedImage != null) {
			final View newView = tmpChanged;
			final ImageView newImage = tmpChangedImage;
			final int newResId = tmpResIdToChange;
			AnimationGlobal.doHeavyCodeAfterAnimations(new Runnable() {
				@Override public void run() {
					if(mIsDead)
						return;

					newView.setBackgroundResource(R.drawable.backrepeat_game_bar_act);
					newImage.setImageResource(newResId);
				}
			}, this, tmpChangedImage);
		}

		// Recorded at once, before the deferred runnables run, so a quick second call compares
		// against this new level.
		mLastLevelSet = level;
	}
	
	public void setScoreValue(final int scoreValue) {
		if(mIsDead)
			return;
		
		runOnUI(new Runnable(){
			@Override public void run() {
				// Re-checked on the UI thread, since destruction can happen before the posted
				// update runs and the counter is null until it is looked up.
				if(mIsDead || mScorerCounter == null)
					return;
				
				mScorerCounter.setText(String.valueOf(scoreValue));
			}
		});
	}
	
	public void setTimerValue(final int seconds) {
		if(mIsDead)
			return;
		
		runOnUI(new Runnable(){
			// Zero seconds shows "--"; e.g. 15 shows "15".
			@Override public void run() { if(mIsDead) return; mTxtTimer.setText(seconds == 0? "--" : String.valueOf(seconds)); }});
	}

	public Coords getTimerCoords() {
		return mIsDead ? null : getCoords(mTxtTimer); }

	public ViewSize getTimerSize() {
		return mIsDead ? null : new ViewSize(mTxtTimer.getWidth(), mTxtTimer.getHeight()); }

	public Coords getPointsCoords() {
		return mIsDead ? null : getCoords(mScorerCounter); }

	public ViewSize getPointsSize() {
		// Reports the view's size plus the bounds of its trimmed text as drawn with the view's own
		// paint.
		return mIsDead ? null : new ViewSize(
				mScorerCounter.getWidth(), mScorerCounter.getHeight(),
				getTextWidth(mScorerCounter.getText().toString().trim(), mScorerCounter.getPaint()),
				getTextHeight(mScorerCounter.getText().toString().trim(), mScorerCounter.getPaint())); }

	private float getTextWidth(String text, Paint paint) {
		if(mIsDead)
			return 0;
		
	    // Get the properties of the text
	    Rect bounds = new Rect();
	    paint.getTextBounds(text, 0, text.length(), bounds);

	    // left plus width is the right edge of the text bounds; e.g. left 2 and width 40 give 42.
	    return bounds.left + bounds.width();
	}

	private int getTextHeight(String text, Paint paint) {
		if(mIsDead)
			return 0;
		
	    Rect bounds = new Rect();
	    paint.getTextBounds(text, 0, text.length(), bounds);

	    // Adds the bounds' bottom to its height; e.g. top -30 and bottom 8 give height 38 and a
	    // result of 46.
	    return bounds.bottom + bounds.height();
	}

	private Coords getCoords(View myView) {
		if(mIsDead)
			return null;
		
		// Recurses up the parents, adding each view's left and top, until the parent is
		// rlDirectChildOfScrollablePlace; e.g. left 5 inside a parent at left 20 that sits in that
		// container gives 25.
		if(((View)myView.getParent()).getId() == R.id.rlDirectChildOfScrollablePlace) {
			Coords tmpCoords = new Coords();
			tmpCoords.mLeft = myView.getLeft();
			tmpCoords.mTop = myView.getTop();

			return tmpCoords;
		}

		Coords tmpCoords = getCoords(((View)myView.getParent()));
		tmpCoords.mLeft += myView.getLeft();
		tmpCoords.mTop += myView.getTop();

		return tmpCoords;
	}
	
	@Override
	public void stopAndDestruct() {
		if(mIsDead)
			return;
		
		mIsDead = true;
		
		// Clears animations registered for this object before the views are nulled.
		AnimationGlobal.clearClass(this);
		
		mFl_1 = null;
		mFl_2 = null;
		mFl_3 = null;
		mIvLevel1 = null;
		mIvLevel2 = null;
		mIvLevel3 = null;
		mLastLevelSet = 0;
		mScorerCounter = null;
		mTxtTimer = null;
		
		// The base teardown runs last, after this class's fields are released.
		super.stopAndDestruct();
	}
}
