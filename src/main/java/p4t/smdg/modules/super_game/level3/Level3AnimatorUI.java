/*
 * Drives the level-3 round animations: two half images fly from the avatars to chosen spots, then
 * on to the lives board or a multiplier, and text labels and a life image fly across the screen.
 * The caller supplies positions and sizes through the constructor or refreshData. The views are
 * looked up only when ON_ADDED_TO_STAGE fires, and UI_ADDED is dispatched after that, so the
 * animation methods should be called only once UI_ADDED has arrived. Every method and every posted
 * step first checks mIsDead, which stopAndDestruct sets, so queued work left over after teardown
 * returns without touching the released views.
 */
package p4t.smdg.modules.super_game.level3;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.modules.super_game.ViewSize;
import p4t.smdg.modules.super_game.level2.Coords;

/**
 * An ObjectUI built on the m_level3_animator layout. Its fields hold geometry passed in by the
 * caller and the views found once it is on stage.
 */
public class Level3AnimatorUI extends ObjectUI {

    /**
     * Duration in milliseconds of each moveHalf flight, from an avatar to a choice position.
     */
    private static final int HALF_MOVE_SPEED = 500;
    
    /**
     * The key is the "who" index, the same index used for mHalfsList (0 is the left half, 1 the
     * right half), and the list is indexed by choice. showChoice reads get(who).get(choice), and
     * both text helpers read key 1.
     */
    private Map<Integer, List<Coords>> mHalfsCoords;
    /**
     * Indexed by liveIndex in moveLeftHalfToLivesBoard, so it needs at least liveIndex + 1
     * entries.
     */
    private List<Coords> mLivesCoords;
    private ViewSize mLiveSize = null;
    private Coords mMyAvaCoords;
    private Coords mRightAvaCoords;
    private TextView mHurrayText = null;
    private TextView mNotEqualText = null;
    private TextView mPointsText = null;
    private TextView mAdditionalPoints = null;
    private TextView mBonusText = null;
    private TextView mTotalAddPointsText = null;
    private ImageView mLive = null;
    /**
     * Written by the touch listener and read by showBonus to place the bonus text where the user
     * last touched. It is (0,0) until the first touch.
     */
    private Coords mLastTouchCoords = new Coords();
    
    /**
     * Filled with ivLives_1 to ivLives_8 in that order by initLivesList.
     */
    private List<ImageView> mLivesImages = null;
    
    /**
     * Slot 0 holds the left half and slot 1 the right half. This order has to match the keys of
     * mHalfsCoords, because showChoice indexes both with the same "who".
     */
    private List<ImageView> mHalfsList = new ArrayList<ImageView>(4);
    
    private ImageView mLeftHalf;
    private ImageView mRightHalf;
    
    /**
     * Dispatched at the end of onAddedToStage, once every view has been looked up, sized and
     * placed.
     */
    public static final String UI_ADDED = "AGE_UI_ADDED";
    
    /**
     * Only stores the geometry. halfSize is captured by the stage listener instead of being kept
     * in a field, and all view lookups and sizing wait until ON_ADDED_TO_STAGE fires.
     */
    public Level3AnimatorUI ( Coords myAvaCoords
                             ,Coords rightAvaCoords
                             ,List<Coords> livesCoords
                             ,final ViewSize liveSize
                             ,Map<Integer, List<Coords>> halfsCoords
                             ,final ViewSize halfSize ) {
        super(R.layout.m_level3_animator);
        mLivesCoords = livesCoords;
        mLiveSize = liveSize;
        mRightAvaCoords = rightAvaCoords;
        mMyAvaCoords = myAvaCoords;
        mHalfsCoords = halfsCoords;
        
        addEvent(ON_ADDED_TO_STAGE, new IEventsListener() {
            public void invoke(Object... obj){
                // The stage event can arrive after teardown, and by then the views and lists have
                // been released.
                if (mIsDead) return;
                onAddedToStage(halfSize);
            }
        });
    }
    
    /**
     * Replaces all the geometry. The halves are resized only if they have already been found,
     * meaning after onAddedToStage. Their positions are not changed here; resetHalfsStartCoords
     * reads the new avatar coordinates the next time it runs.
     */
    public void refreshData(Coords myAvaCoords
                             ,Coords rightAvaCoords
                             ,List<Coords> livesCoords
                             ,ViewSize liveSize
                             ,Map<Integer, List<Coords>> halfsCoords
                             ,ViewSize halfSize) {
        mLivesCoords = livesCoords;
        mLiveSize = liveSize;
        mRightAvaCoords = rightAvaCoords;
        mMyAvaCoords = myAvaCoords;
        mHalfsCoords = halfsCoords;
        
        if (mLeftHalf != null) 
          initHalfsSize(halfSize.mWidth, halfSize.mHeight, mLeftHalf);
          
        if (mRightHalf != null)
            initHalfsSize(halfSize.mWidth, halfSize.mHeight, mRightHalf);
    }
    
    /**
     * The order is required. initHalfsList must run before initHalfsSize and
     * resetHalfsStartCoords, which dereference mLeftHalf and mRightHalf. UI_ADDED is dispatched
     * last so that its listeners find the views ready.
     */
    public void onAddedToStage (ViewSize halfSize){
        initLivesList();
        initHalfsList();
        
        initTextViews();
        
        // The life image that moveLifeToMultiplier flies to the multiplier.
        mLive = (ImageView)mMainView.findViewById(R.id.ivLive);
        
        initHalfsSize(halfSize.mWidth, halfSize.mHeight, mLeftHalf);
        initHalfsSize(halfSize.mWidth, halfSize.mHeight, mRightHalf);
        
        resetHalfsStartCoords();
        
        addFlyingTextOnTouch();
          
        dispatchEvent(UI_ADDED);
    }
    
    /**
     * Looks up every text label used by the flying-text methods. Only the hurray and not-equal
     * labels get the otrada font, and all six get the black shadow.
     */
    private void initTextViews() {
        if (mIsDead == false) {
          mHurrayText = (TextView)mMainView.findViewById(R.id.txtHurrayText);
          mHurrayText.setTypeface(SMFonts.get("fonts/otrada.otf"));
          mNotEqualText = (TextView)mMainView.findViewById(R.id.txtNotEqualText);
          mNotEqualText.setTypeface(SMFonts.get("fonts/otrada.otf"));
          mPointsText = (TextView)mMainView.findViewById(R.id.txtPointsText);
          mAdditionalPoints = (TextView)mMainView.findViewById(R.id.txtAdditionalPoints);
          mBonusText = (TextView)mMainView.findViewById(R.id.txtBonusText);
          mTotalAddPointsText = (TextView)mMainView.findViewById(R.id.txtTotalAddPointsText);
          
          setTextShadow(mHurrayText);
          setTextShadow(mNotEqualText);
          setTextShadow(mPointsText);
          setTextShadow(mAdditionalPoints);
          setTextShadow(mBonusText);
          setTextShadow(mTotalAddPointsText);
        }
    }
    
    /**
     * The radius comes from calculatePixels(4) and both offsets are 0, so the shadow forms an even
     * glow around the glyphs instead of a drop shadow.
     */
    private void setTextShadow (TextView tv) {
        if (mIsDead == false)
          tv.setShadowLayer(GeneralInfo.getInstance().calculatePixels(4), 0, 0, Color.BLACK);
    }
    
    private void addFlyingTextOnTouch() { 
        if (mIsDead == false)
          mMainView.setOnTouchListener(new View.OnTouchListener() {
            // Only records the touch point for showBonus. It returns false so the touch is not
            // consumed and other handlers still receive it.
            public boolean onTouch(View v, MotionEvent event) {
                mLastTouchCoords.mLeft = (int) event.getX();
                mLastTouchCoords.mTop = (int) event.getY();
                return false;
            } 
          });
    }

    /**
     * Flies the left half onto the life slot at liveIndex, shrinking it to the slot's height.
     * Example: a slot of 100x40 and a half of 80x80 give scale 0.5 and delta 100/2 - 80*0.5 = 10.
     * The scaled 40-wide half then lands at slot left + 10, so its right edge sits at the slot's
     * centre.
     */
    protected void moveLeftHalfToLivesBoard (int liveIndex, final IListener listener) {
        if (mIsDead) return;
          
        Coords tmpLiveCoords = mLivesCoords.get(liveIndex);
        final View tmpHalf = mHalfsList.get(0);
    
        // Needs the half to be laid out already. A height of 0 would make this factor infinite.
        float tmpScaleFactor = (float)mLiveSize.mHeight / (float)tmpHalf.getHeight();
          
        // A top-left pivot makes the x/y targets below the top-left corner of the scaled view,
        // which the delta math relies on.
        tmpHalf.setPivotX(0);
        tmpHalf.setPivotY(0);
          
        // mLiveSize.mWidth / 2 is integer division and happens before the float subtraction.
        float tmpDeltaWidth = mLiveSize.mWidth / 2 - tmpHalf.getWidth() * tmpScaleFactor;
        tmpHalf.setVisibility(View.VISIBLE);
        
        
        // When the flight ends the half is hidden, and the caller's listener is posted to the
        // view's queue so it runs in a later message rather than inside the animation callback.
        AnimationGlobal.animate(tmpHalf, this, new IListener() {
            public void onCall (Object... args) {
                if (mIsDead) return;
                tmpHalf.setVisibility(View.INVISIBLE);
                tmpHalf.post(new Runnable() {
                public void run() {
                    if (mIsDead || listener == null) return;
                    listener.onCall();
                }
                });
            }
        })
        .
        x(tmpLiveCoords.mLeft + tmpDeltaWidth)
        .
        y(tmpLiveCoords.mTop)
        .
        setDuration(800)
        .scaleX(tmpScaleFactor)
        .scaleY(tmpScaleFactor);
    }
    
    /**
     * Flies the right half under the last digit of the multiplier text, scaled to the text height,
     * and lands it 36 calculatePixels units below coords.mTop over 1500 ms. The x target centres
     * the scaled half on tmpTextPartSize.
     */
    protected void moveRightHalfToMultiplier (int multiplerValue, final Coords coords, final ViewSize textSize, final IListener listener) {
    
        if (mIsDead) return;
    
        final View tmpPlayerHalf = mHalfsList.get(1);
          
        DisplayMetrics tmpMetrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(tmpMetrics);
        
        // Scales the half so its height matches the text height. The pivot is set to 0,0 for the
        // same top-left positioning used in moveLeftHalfToLivesBoard.
        float tmpScaleFactor = textSize.mTextHeight / tmpPlayerHalf.getHeight();
          
        tmpPlayerHalf.setPivotX(0);
        tmpPlayerHalf.setPivotY(0);
          
        // horizontal position of the last digit, depending on the number of digits
        final float tmpTextPartSize;
        // Example with a width of 90. A value above 99 gives 45, the middle. A value from 10 to 99
        // gives 30 + 60/2 = 60, the middle of the right two-thirds. A single digit gives 60 + 30/2
        // = 75, the middle of the last third.
        if (multiplerValue > 99)
          tmpTextPartSize = textSize.mWidth / 2;
        else
        if (multiplerValue > 9) {
          int tmpWidthPart = textSize.mWidth / 3;
          tmpTextPartSize = tmpWidthPart + (textSize.mWidth - tmpWidthPart) / 2;
        }
        else {
          int tmpWidthPart = textSize.mWidth / 3 * 2;
          tmpTextPartSize = tmpWidthPart + (textSize.mWidth - tmpWidthPart) / 2;
        }
    
        tmpPlayerHalf.setVisibility(View.VISIBLE);
        
        // The completion hides the half and posts the listener, the same pattern used by the other
        // flights.
        AnimationGlobal.animate(tmpPlayerHalf,this, new IListener() {
            public void onCall (Object... args) {
                if (mIsDead) return;
                  tmpPlayerHalf.setVisibility(View.INVISIBLE);
                  tmpPlayerHalf.post(new Runnable() {
                  public void run() {
                    if (mIsDead || listener == null) return;
                       listener.onCall();
                  }
                  });
            }
        })
        .
        x(coords.mLeft + tmpTextPartSize - tmpPlayerHalf.getWidth() * tmpScaleFactor / 2)
        .
        y(coords.mTop + GeneralInfo.getInstance().calculatePixels(36))
        .
        setDuration(1500)
        .scaleX(tmpScaleFactor)
        .scaleY(tmpScaleFactor);
    }
    
    /**
     * Fades both halves to 0.1 alpha over 250 ms. Only the right half's fade carries a callback,
     * and it starts the life flight. The life image is placed with its centre x on the right
     * half's left edge, then flies to centre on the multiplier's last-digit position, 86
     * calculatePixels units below coords.mTop, over 1000 ms.
     */
    protected void moveLifeToMultiplier (int multiplierValue, final Coords coords, final ViewSize textSize, final IListener listener) {
        
        if (mIsDead) return;
          
        final View tmpPlayerHalf = mHalfsList.get(1);
        View tmpMyHalf = mHalfsList.get(0);
         
        final float tmpTextPartSize;
        // Same digit-position split as moveRightHalfToMultiplier. With a width of 90, for example,
        // the results are 45, 60 or 75.
        if (multiplierValue > 99)
          tmpTextPartSize = textSize.mWidth / 2;
        else
        if (multiplierValue > 9) {
          int tmpWidthPart = textSize.mWidth / 3;
          tmpTextPartSize = tmpWidthPart + (textSize.mWidth - tmpWidthPart) / 2;
        }
        else {
          int tmpWidthPart = textSize.mWidth / 3 * 2;
          tmpTextPartSize = tmpWidthPart + (textSize.mWidth - tmpWidthPart) / 2;
        }
        
        // getWidth() / 2 is integer division, so an odd width loses half a pixel before it is
        // stored as a float.
        final float tmpLifeHalfWidth = mLive.getWidth() / 2;
        final float tmpLifeHalfHeight = mLive.getHeight() / 2;
        
        // The left half fades without a callback, so nothing waits for it to finish.
        AnimationGlobal.animate(tmpMyHalf, this)
                       .alpha(.1f).setDuration(250);
        
        AnimationGlobal.animate(tmpPlayerHalf, this, new IListener() {
            public void onCall (Object... args) {
                if (mIsDead) return;
                mLive.setX(tmpPlayerHalf.getX() - tmpLifeHalfWidth);
                mLive.setY(tmpPlayerHalf.getY() + tmpPlayerHalf.getWidth() / 2 - tmpLifeHalfHeight);
                mLive.post(new Runnable() {
                    public void run() {
                        if (mIsDead) 
                          return;
                          
                        mLive.setVisibility(View.VISIBLE);
                        
                        AnimationGlobal.animate(mLive, Level3AnimatorUI.this, new IListener() {
                            public void onCall (Object... args) {
                                if (mIsDead) 
                                  return;
                                mLive.setVisibility(View.INVISIBLE);
                                mLive.post(new Runnable () {
                                    public void run () {
                                        if (mIsDead || listener == null) return;
                                        listener.onCall();
                                    }
                                });
                            }
                        })
                        .x(coords.mLeft + tmpTextPartSize - tmpLifeHalfWidth)
                        .y(coords.mTop + GeneralInfo.getInstance().calculatePixels(86) - tmpLifeHalfHeight)
                        .setDuration (1000);
                    }
                });
            }
        })
        .
        alpha(0.1f)
        .setDuration(250);
    }
    
    /**
     * Flies the label up from the given point and fades it, with no text change and no post task.
     */
    private void showFlyingText ( TextView textView
                                 ,float startX
                                 ,float startY
                                 ,final IListener listener ) {
        if (mIsDead) return;
        showFlyingText (textView, null, startX, startY, listener, null);
    }
    
    /**
     * Centres the hurray text horizontally on the right player's choice position and puts it half
     * the right half's height below that position. It needs mHurrayText to be measured already, or
     * the centring uses a width of 0.
     */
    protected void showEqualText (int playerChoice) {
        if (mIsDead) return;
          
        Coords tmpCoords = mHalfsCoords.get(1).get(playerChoice);
        int tmpX = tmpCoords.mLeft - mHurrayText.getWidth() / 2;
        int tmpY = tmpCoords.mTop + mRightHalf.getHeight() / 2;
        showFlyingText (mHurrayText, tmpX, tmpY, null);
    }
    
    /**
     * Unlike showEqualText, this centres the text horizontally in the whole main view, and takes
     * only the vertical position from the choice.
     */
    protected void showNotEqualText (int playerChoice){
        if (mIsDead) return;
          
        Coords tmpCoords = mHalfsCoords.get(1).get(playerChoice);
        int tmpX = mMainView.getWidth() / 2 - mNotEqualText.getWidth() / 2;
        int tmpY = tmpCoords.mTop + mRightHalf.getHeight() / 2;
        showFlyingText (mNotEqualText, tmpX, tmpY, null);
    }
    
    /**
     * The text is set first and positioned in a post, so the width read there is measured with the
     * new text. The label then flies up from the last touch point and fades, because it has no end
     * point and a scale of 0.
     */
    protected void showBonus (final int bonusVal) {
        if (mIsDead) return;
          
        runOnUI(new Runnable() {
            public void run() {
              if (mIsDead) return;
              
              mBonusText.setText("+" + Integer.toString(bonusVal) + mContext.getString(R.string.for_speed));
              mBonusText.post(new Runnable() {
                  public void run() {
                    if (mIsDead) return;
                    
                    // keep the text inside the layer's right edge
                    int tmpLayerDelta = mContext.findViewById(R.id.rlDirectChildOfScrollablePlace).getWidth() - mLastTouchCoords.mLeft;
                    int tmpDeltaTextWidth = 0;
                    if (tmpLayerDelta < mBonusText.getWidth())
                      tmpDeltaTextWidth = mBonusText.getWidth() - tmpLayerDelta;
                      
                    showFlyingText(mBonusText, null, mLastTouchCoords.mLeft - tmpDeltaTextWidth, mLastTouchCoords.mTop, 0, null, null);
                  }
              });
            }
        });
    }

    /**
     * Flies "+pointsVal" from the centre of the timer to the last digit of the points display. It
     * is positioned in a post so that the label is measured after its text has changed.
     */
    protected void showPointsFromTimerToPoints (final int currentPoints
                                               ,final int pointsVal
                                               ,final Coords timerCoords
                                               ,final ViewSize timerSize
                                               ,final Coords pointsCoords
                                               ,final ViewSize pointsSize
                                               ,final IListener listener) {
        if (mIsDead) return;
          
        mAdditionalPoints.setText("+" + Integer.toString(pointsVal));
        mAdditionalPoints.post(new Runnable() {
          public void run() {
            if (mIsDead) return;
            float tmpPointsTextHalfWidth = mAdditionalPoints.getWidth() / 2;
            float tmpPointsTextHalfHeight = mAdditionalPoints.getHeight() / 2;
            float tmpStartX = (float)timerCoords.mLeft + timerSize.mWidth / 2 - tmpPointsTextHalfWidth;
            float tmpStartY = (float)timerCoords.mTop + timerSize.mHeight / 2 - tmpPointsTextHalfHeight;
              
            float tmpTextPartSize;
            // The fewer digits currentPoints has, the further right the target goes. With a width
            // of 80: above 999 gives 40, 100 to 999 gives 40 + 10 = 50, 10 to 99 gives 60, and 0
            // to 9 gives 60 + 10 = 70.
            if (currentPoints > 999)
              tmpTextPartSize = pointsSize.mWidth / 2;
            else
            if (currentPoints > 99) {
              tmpTextPartSize = (float)(pointsSize.mWidth / 2) + pointsSize.mWidth / 8;
            }
            else
            if (currentPoints > 9) {
              tmpTextPartSize = pointsSize.mWidth / 4 * 3;
            }
            else {
              tmpTextPartSize = (float)(pointsSize.mWidth / 4 * 3) + pointsSize.mWidth / 8;
            }
              
            float tmpEndX = pointsCoords.mLeft + tmpTextPartSize - tmpPointsTextHalfWidth;
            // The end y is normally positive, which makes the label glide there without fading. An
            // end y of 0 or less would switch the label to the fly-up-and-fade path.
            float tmpEndY = (float)pointsCoords.mTop + pointsSize.mHeight / 2 - tmpPointsTextHalfHeight;
              
            showFlyingText(mAdditionalPoints, null, tmpStartX, tmpStartY, tmpEndX, tmpEndY, 0, listener, null);
          }
       });
    }

    /**
     * Flies "+pointsVal" from the centre of the x element to the text inside the game bar's points
     * field, scaling it so that its glyph height matches the bar's text height.
     */
    protected void showPointsToGameToolBar ( int pointsVal
                                            ,final Coords xCoords
                                            ,final ViewSize xSize
                                            ,final Coords gameBarPointsCoords
                                            ,final ViewSize gameBarPointsSize
                                            ,final IListener listener) {
        if (mIsDead) return;
          
        mTotalAddPointsText.setText("+" + Integer.toString(pointsVal));
    
        // Runs after the flight and restores the label's scale and alpha, so the next call starts
        // from an unscaled, opaque label.
        final Runnable tmpPostTask =
        new Runnable() {
          public void run() {
            if (mIsDead) return;
            mTotalAddPointsText.setScaleX(1f);
            mTotalAddPointsText.setScaleY(1f);
            mTotalAddPointsText.setAlpha(1f);
          }
        };
        
        mTotalAddPointsText.post(new Runnable() {
          public void run() {
            if (mIsDead) return;
            // The divisor comes from getTextHeight, a glyph-bounds value, and not from the view
            // height. It returns 0 after teardown, which would make the factor infinite, but this
            // post also returns early once mIsDead is set.
            float tmpScaleFactor = gameBarPointsSize.mTextHeight / 
                                       getTextHeight(mTotalAddPointsText.getText().toString(), mTotalAddPointsText.getPaint());
                                         
            mTotalAddPointsText.setPivotX(0);
            mTotalAddPointsText.setPivotY(0);
            
            // Starts centred horizontally on the x element, using the label's unscaled view width.
            float tmpStartX = xCoords.mLeft + xSize.mWidth / (float)2 - mTotalAddPointsText.getWidth() / (float)2;
            float tmpStartY = xCoords.mTop;
              
            // Takes the bar's right edge, steps back by the text width to reach the start of the
            // text and then forward by half of it to reach the text's centre, then subtracts half
            // the scaled glyph width so the label ends centred there.
            float tmpEndX = gameBarPointsCoords.mLeft + gameBarPointsSize.mWidth - gameBarPointsSize.mTextWidth + gameBarPointsSize.mTextWidth / (float)2 -
                              getTextWidth(mTotalAddPointsText.getText().toString(), mTotalAddPointsText.getPaint()) / (float)2 * tmpScaleFactor;
            float tmpEndY = gameBarPointsCoords.mTop;
              
            showFlyingText(mTotalAddPointsText, null, tmpStartX, tmpStartY, tmpEndX, tmpEndY, tmpScaleFactor, listener, tmpPostTask);
          }          
        });
    }
    
    /**
     * Returns bounds.left + bounds.width(), which equals bounds.right, the right edge of the
     * glyphs measured from the drawing origin.
     */
    private float getTextWidth(String text, Paint paint) {
       if (mIsDead) return 0;
       Rect tmpBounds = new Rect();
       paint.getTextBounds(text, 0, text.length(), tmpBounds);
       float width = tmpBounds.left + tmpBounds.width();
       return width;
    }
    /**
     * Returns bounds.bottom + bounds.height(). The bounds are relative to the baseline, so a top
     * of -30 and a bottom of 8 give 8 + 38 = 46.
     */
    private float getTextHeight(String text, Paint paint) {
         if (mIsDead) return 0;
         Rect tmpBounds = new Rect();
         paint.getTextBounds(text, 0, text.length(), tmpBounds);
         float height = tmpBounds.bottom + tmpBounds.height();
         return height;
    }
    
    /**
     * Passes 0 for the end point and the scale, which selects the fly-up-and-fade path with no
     * scaling.
     */
    private void showFlyingText (final TextView textView, final String text, final float startX, final float startY, final IListener listener, final Runnable postTask) {
        if (mIsDead) return;
        showFlyingText(textView, text, startX, startY, 0, 0, 0, listener, postTask);
    }
    
    /**
     * Same as above, but keeps the given scale.
     */
    private void showFlyingText (final TextView textView, final String text, final float startX, final float startY, final float scaleFactor, final IListener listener, final Runnable postTask) {
        if (mIsDead) return;
        showFlyingText(textView, text, startX, startY, 0, 0, scaleFactor, listener, postTask);
    }
    
    /**
     * Sets the start position immediately. The optional text is then applied on the UI thread, and
     * the animation is built in a further post so that it runs after the view has been laid out
     * with that text. The whole flight lasts 1200 ms.
     */
    private void showFlyingText ( final TextView textView
                                 ,final String text
                                 ,final float startX, final float startY
                                 ,final float endX
                                 ,final float endY
                                 ,final float scaleFactor
                                 ,final IListener listener
                                 ,final Runnable postTask ) {
        if (mIsDead) return;
        textView.setX(startX);
        textView.setY(startY);
        textView.post(new Runnable() {
            public void run() {
                if (mIsDead) return;
                runOnUI(new Runnable() {
                    public void run() {
                        if (mIsDead) return;
                        if (text != null)
                          textView.setText(text);
                        
                        textView.post(new Runnable() {
                            public void run() {
                               if (mIsDead) return;
                               
                               textView.setVisibility(View.VISIBLE);
                                
                                AnimationGlobal.SmartAnimator tmpAnim = AnimationGlobal.animate(textView, Level3AnimatorUI.this, new IListener() {
                                    public void onCall (Object... args) {
                                      if (mIsDead) return;
                                      
                                      // On completion the label is hidden and reset to full alpha,
                                      // which undoes the fade. The listener is posted, and
                                      // postTask runs on the UI thread.
                                      textView.setVisibility(View.INVISIBLE);
                                      textView.setAlpha(1f);
                                      textView.post(new Runnable() {
                                        public void run() {
                                            if (mIsDead || listener == null) return;
                                            listener.onCall();
                                        }
                                      });
                                      
                                      if (postTask != null) 
                                        runOnUI(postTask);
                                    }
                                });
                                // A value of 0 or less means "no target", so a real end x at or
                                // left of 0 would not move the label horizontally.
                                if (endX > 0)
                                  tmpAnim.x(endX);
                                
                                // without an end point the text flies up and fades out
                                if (endY > 0) {
                                  tmpAnim.y(endY);
                                }
                                else {
                                  // Moves 250 calculatePixels units up from the label's current Y.
                                  tmpAnim.y(textView.getY() - GeneralInfo.getInstance().calculatePixels(250));
                                  tmpAnim.alpha(0.1f);
                                }
                                
                                if (scaleFactor > 0) {
                                  tmpAnim.scaleX(scaleFactor);
                                  tmpAnim.scaleY(scaleFactor);
                                }
                                
                                tmpAnim.setDuration(1200);
                            }
                        });
                    }
                });
            }
        });
    }
    
    /**
     * The slot positions make index 0 the left half and index 1 the right half, which
     * moveLeftHalfToLivesBoard and moveRightHalfToMultiplier depend on.
     */
    private void initHalfsList() {
        if (mIsDead) return;
        
        mLeftHalf = (ImageView)mMainView.findViewById (R.id.ivL3LeftHalf);
        mRightHalf = (ImageView)mMainView.findViewById (R.id.ivL3RightHalf);
        
        mHalfsList.add(0, mLeftHalf);
        mHalfsList.add(1, mRightHalf);
    }
    
    private void initLivesList() {
        if (mIsDead) return;
          
        // Capacity 8 matches the eight life views added below.
        mLivesImages = new ArrayList<ImageView>(8);
        
        mLivesImages.add((ImageView)mMainView.findViewById (R.id.ivLives_1));
        mLivesImages.add((ImageView)mMainView.findViewById (R.id.ivLives_2));
        mLivesImages.add((ImageView)mMainView.findViewById (R.id.ivLives_3));
        mLivesImages.add((ImageView)mMainView.findViewById (R.id.ivLives_4));
          
        mLivesImages.add((ImageView)mMainView.findViewById (R.id.ivLives_5));
        mLivesImages.add((ImageView)mMainView.findViewById (R.id.ivLives_6));
        mLivesImages.add((ImageView)mMainView.findViewById (R.id.ivLives_7));
        mLivesImages.add((ImageView)mMainView.findViewById (R.id.ivLives_8));
    }
    
    /**
     * Setting the minimum and maximum to the same values pins the image view to w by h.
     */
    private void initHalfsSize(int w, int h, ImageView iv) {
        if (mIsDead) return;
        iv.setMaxWidth(w);
        iv.setMinimumWidth(w);
        iv.setMaxHeight(h);
        iv.setMinimumHeight(h);
    }
    
    /**
     * who selects the half and its coordinate list (0 left, 1 right) and choice picks the target
     * inside that list. The flight starts after delay milliseconds, and the listener is called
     * once it lands.
     */
    public void showChoice(int choice, int delay, int who, IListener listener) {
        if (mIsDead) return;
        moveHalf(mHalfsCoords.get(who).get(choice), mHalfsList.get(who), delay, listener);
    }
    
    /**
     * Shows the choice with no delay and no completion listener.
     */
    public void showChoice(int choice, int who) {
        if (mIsDead) return;
        showChoice(choice, 0, who, null);
    }
    
    /**
     * Puts both halves back at their avatars, hidden, at full alpha (undoing
     * moveLifeToMultiplier's fade) and at 0.1 scale, so that moveHalf can grow them back to 1. It
     * needs onAddedToStage to have run first.
     */
    public void resetHalfsStartCoords () {
        if (mIsDead) return;
        mLeftHalf.setVisibility(View.INVISIBLE);
        mRightHalf.setVisibility(View.INVISIBLE);
        
        mLeftHalf.setAlpha(1f);
        mRightHalf.setAlpha(1f);
        
        mLeftHalf.setX(mMyAvaCoords.mLeft);
        mLeftHalf.setY(mMyAvaCoords.mTop);
            
        mRightHalf.setX(mRightAvaCoords.mLeft);
        mRightHalf.setY(mRightAvaCoords.mTop);
        
        mLeftHalf.setScaleX (0.1f);
        mLeftHalf.setScaleY (0.1f);
        
        mRightHalf.setScaleX(0.1f);
        mRightHalf.setScaleY(0.1f);
    }
    
    /**
     * Runs on the UI thread, waits delay milliseconds, then shows the view and animates it to
     * scale 1 at coords with an accelerate-decelerate curve over HALF_MOVE_SPEED milliseconds.
     */
    protected void moveHalf(final Coords coords, final ImageView imageView, final int delay, final IListener toStartLivesListener){
    
        if (mIsDead) return;
        
        runOnUI(new Runnable() {
          public void run() {
             if (mIsDead) return;
             
             imageView.postDelayed(new Runnable() {
               public void run() {
                if (mIsDead) return;
                   imageView.setVisibility(View.VISIBLE);
                
                   AnimationGlobal.animate(imageView, Level3AnimatorUI.this, new IListener() {
                      public void onCall(Object... args) {
                         if (mIsDead) return;
                         
                         // The listener is posted rather than called directly, so it runs after
                         // the animation callback has returned.
                         imageView.post(new Runnable() {
                               public void run() {
                                   if (mIsDead || toStartLivesListener == null) return;
                                    
                                   toStartLivesListener.onCall();
                               }
                         });
                      }
                   })
                   .setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(HALF_MOVE_SPEED).scaleX(1f).scaleY(1f).x(coords.mLeft).y(coords.mTop);
              }
            }, delay);
          }
       });
    }
    
    /**
     * Guarded so it runs only once. mIsDead is set before anything is released, so posts and
     * animation callbacks already queued return early. clearClass(this) targets the animators that
     * were started with this object as owner.
     */
    @Override
    public void stopAndDestruct () {
        if (mIsDead) return;
        mIsDead = true;
        AnimationGlobal.clearClass(this);
        if (mMainView != null)
          mMainView.setOnTouchListener(null);
         
        mAdditionalPoints = null;
        mBonusText = null;
        mHalfsCoords = null;
        if (mHalfsList != null) {
            mHalfsList.clear();
            mHalfsList = null;
        }
        mHurrayText = null;
        mLastTouchCoords = null;
        mLeftHalf = null;
        mRightHalf = null;
        mLive = null;
        mLivesCoords = null;
        mLivesImages = null;
        mLiveSize = null;
        mMyAvaCoords = null;
        mNotEqualText = null;
        mPointsText = null;
        mRightAvaCoords = null;
        mTotalAddPointsText = null;
          
        // The base teardown runs last, after this class has dropped its own references.
        super.stopAndDestruct();
    }
}
