/*
 * Runs the main game panel: the like and next buttons, the player's card, and the loading text
 * beside it. Once on stage it wires the buttons, creates a MyCardUI and puts it in place of
 * rlMyCard. When the card's view arrives, it hides the card and buttons and loads the image. Once
 * the image is loaded and the loading screen has hidden, the card slides in from the left, the
 * loading text is placed, and CENTRAL_VIEW_ADDED is dispatched. Button clicks are re-sent as
 * LIKE_CLICKED and NEXT_CLICKED, and the buttons are enabled or disabled by attaching or removing
 * these listeners.
 */
package p4t.smdg.modules.game.main_view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.modules.game.main_view.cards.assets.HeartState;
import p4t.smdg.modules.game.main_view.cards.assets.MyCardUI;
import p4t.smdg.modules.preintro.LoadingManager;

public class GameCentralViewUI extends ObjectUI implements ICanBeDisplayed {
	public static final String ENABLE_BUTTONS = "ENABLE_BUTTONS";
	public static final String DISABLE_BUTTONS = "DISABLE_BUTTONS";
	
	/**
	 * Events this view dispatches to its listeners.
	 */
	public static final String LIKE_CLICKED = "LIKE_CLICKED";
	public static final String NEXT_CLICKED = "NEXT_CLICKED";
	public static final String CENTRAL_VIEW_ADDED = "CENTRAL_VIEW_ADDED";

	private Button btnLike = null;
	private ImageButton btnNext = null;

	private MyCardUI mMyCardUI = null;
	
	private TextView mTxtLoading = null, mTxtDots = null;
	
	/**
	 * Held in fields so enableButtons can reattach the same listeners after disableButtons has
	 * removed them.
	 */
	private View.OnClickListener mOnLikeClick = new View.OnClickListener() {
		@Override public void onClick(View v) { if(mIsDead) return; dispatchEvent(LIKE_CLICKED); }};
	
	private View.OnClickListener mOnNextClick = new View.OnClickListener() {
		@Override public void onClick(View v) { if(mIsDead) return; dispatchEvent(NEXT_CLICKED); }};
		
	public GameCentralViewUI() {
		super(R.layout.m_level1);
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
		
		btnLike = (Button)(Button) mMainView.findViewById(R.id.btnLike);
		btnLike.setOnClickListener(mOnLikeClick);
		btnLike.setTypeface(SMFonts.get("fonts/otrada.otf"));

		btnNext = (ImageButton)(ImageButton) mMainView.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(mOnNextClick);

		mMyCardUI = new MyCardUI();
		
		// Loading text and dots are searched in the whole context's hierarchy, not only in this
		// layout.
		mTxtLoading = (TextView) mContext.findViewById(R.id.txtLoading);
		mTxtLoading.setTypeface(SMFonts.get("fonts/otrada.otf"));
		
		mTxtDots = (TextView) mContext.findViewById(R.id.txtLoadingDots);
		mTxtDots.setTypeface(SMFonts.get("fonts/otrada.otf"));
		
		// Registered before the card is placed at the end of this method.
		mMyCardUI.addEvent("UI_ADDED", new IEventsListener(){
			@Override public void invoke(Object ...obj) {
				if(mIsDead)
					return;
				
				// The card stays hidden and the buttons transparent until the image has loaded;
				// enableButtons later uses the zero alpha to decide whether to fade them in.
				mMyCardUI.getView().setVisibility(View.INVISIBLE);
				btnLike.setAlpha(0);
				btnNext.setAlpha(0);
				
				mMyCardUI.addEvent("ON_MY_CARD_LOADED", new IEventsListener(){
					@Override public void invoke(Object ...obj) {
						if(mIsDead)
							return;
						
						// Removes itself so a later load does not replay the entrance.
						mMyCardUI.removeEvent("ON_MY_CARD_LOADED", this);
						
						final float tmpX = mMyCardUI.getView().getX();
						
						// Starts the card one layout width to the left, then animates it back to
						// tmpX over 300 ms; e.g. x 100 and width 300 start it at -200.
						mMyCardUI.getView().setX(tmpX - mMyCardUI.getView().getLayoutParams().width);
						
						mMyCardUI.getView().setVisibility(View.VISIBLE);
						
						mMyCardUI.getView().post(new Runnable(){
							@Override public void run() {
								if(mIsDead)
									return;
								
								LoadingManager.hide(new IListener() { @Override public void onCall(Object... args) {
									if(mIsDead)
										return;
									
									AnimationGlobal.animate(mMyCardUI.getView(), GameCentralViewUI.this, new IListener(){
										@Override public void onCall(Object... args) {
											if(mIsDead)
												return;
											
											AnimationGlobal.doAfterAnimations(new IListener(){
												@Override public void onCall(Object ...args) {
													if(mIsDead)
														return;
													
													placeLoadingText();
													
													// Queued after placeLoadingText's own post, so
													// CENTRAL_VIEW_ADDED fires after the loading margins
													// are assigned.
													mTxtDots.post(new Runnable(){
														@Override public void run() {
															if(mIsDead)
																return;
															
															dispatchEvent(CENTRAL_VIEW_ADDED);
														}});
												}}, GameCentralViewUI.this); }}).setDuration(300).x(tmpX);
								}});
							}});
					}});
				
				mMyCardUI.loadImage();
			}});

		replaceElementInObjectUI(R.id.rlMyCard, mMyCardUI);
	}
	
	/**
	 * Centres the loading text, padding and dots in the space right of the card, and vertically on
	 * the card.
	 */
	private void placeLoadingText() {
		if(mIsDead)
			return;
		
		mMyCardUI.getView().post(new Runnable(){
			@Override public void run() {
				if(mIsDead)
					return;
				
				// Ten units converted to pixels by GeneralInfo for the gap between the loading
				// text and the dots.
				int tmpPxPadding = GeneralInfo.getInstance().calculatePixels(10);
				
				int tmpParentWidth = mMainView.getWidth();
				
				int tmpMyCardWidth = mMyCardUI.getView().getWidth();
				
				int tmpLoadingWidth = mTxtLoading.getWidth(), tmpLoadingHeight = mTxtLoading.getHeight();
				
				int tmpTextWidth =
						tmpLoadingWidth + tmpPxPadding // loading + padding
						+ mTxtDots.getWidth(); // dots
				
				int tmpYCenter = (mMyCardUI.getView().getBottom() - mMyCardUI.getView().getTop()) / 2 - tmpLoadingHeight / 2;
				
				// E.g. parent 1000, card 400, loading 150, padding 20 and dots 30 give a text
				// width of 200, x = 400 + 400/2 = 600, and dots at 770.
				int tmpX = tmpMyCardWidth + (tmpParentWidth - (tmpMyCardWidth + tmpTextWidth)) / 2;
				
				RelativeLayout.LayoutParams tmpLoadingLP = (RelativeLayout.LayoutParams) mTxtLoading.getLayoutParams();
				tmpLoadingLP.leftMargin = tmpX;
				tmpLoadingLP.topMargin = tmpYCenter;
				mTxtLoading.setLayoutParams(tmpLoadingLP);
				
				RelativeLayout.LayoutParams tmpDotsLP = (RelativeLayout.LayoutParams) mTxtDots.getLayoutParams();
				tmpDotsLP.leftMargin = tmpX + tmpLoadingWidth + tmpPxPadding;
				tmpDotsLP.topMargin = tmpYCenter;
				mTxtDots.setLayoutParams(tmpDotsLP);
			}});
	}
	
	public void enableButtons() {
		if(mIsDead)
			return;
		
		runOnUI(new Runnable(){
			@Override public void run() {
				if(mIsDead)
					return;
				
				// Zero alpha means the buttons were never shown: both fade in over one second and
				// become clickable afterwards, and otherwise the listeners are attached at once.
				if(btnLike.getAlpha() == 0) {
					AnimationGlobal.animate(btnLike, GameCentralViewUI.this).alpha(1).setDuration(1000);
					AnimationGlobal.animate(btnNext, GameCentralViewUI.this).alpha(1).setDuration(1000);
					AnimationGlobal.doAfterAnimations(new IListener() {
						@Override public void onCall(Object ...args) {
							if(mIsDead)
								return;
							
							makeButtonsClickable();}}, GameCentralViewUI.this);
				} else {
					makeButtonsClickable(); } }}); }
	
	private void makeButtonsClickable() {
		if(mIsDead)
			return;
		
		btnLike.setOnClickListener(mOnLikeClick);
		btnNext.setOnClickListener(mOnNextClick); }
	
	public void disableButtons() {
		if(mIsDead)
			return;
		
		// Removes the listeners directly, without posting to the UI thread as enableButtons does.
		btnLike.setOnClickListener(null);
		btnNext.setOnClickListener(null); }

	public void changeMyCardHeartColor(HeartState heartState) {
		if(mIsDead)
			return;
		
		mMyCardUI.changeHeartState(heartState); }
	
	@Override
	public ObjectUI getUI() {
		return this;
	}
	
	@Override
	public void stopAndDestruct() {
		if(mIsDead)
			return;
		
		mIsDead = true;
		
		// Animations tied to this object are cleared before the views and card are released.
		AnimationGlobal.clearClass(this);
		
		if(btnLike != null) {
			btnLike.setOnClickListener(null);
			
			btnLike = null;
		}
		
		if(btnNext != null) {
			btnNext.setOnClickListener(null);
			
			btnNext = null;
		}
		
		if(mMyCardUI != null) {
			// The card loses its ON_ADDED_TO_STAGE listeners before it is destroyed.
			mMyCardUI.removeEvent(ON_ADDED_TO_STAGE);
			mMyCardUI.stopAndDestruct();
			
			mMyCardUI = null;
		}
		
		mOnLikeClick = null;
		mOnNextClick = null;
		
		mTxtDots = null;
		mTxtLoading = null;
		
		super.stopAndDestruct();
	}
}
