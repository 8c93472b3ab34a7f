/*
 * Sizes and places the super game's right-hand card and swaps its heart background. At
 * construction it measures the screen and the left card panel and derives three X positions:
 * off-screen default, first show and like. It resizes its own view to span from the like position
 * to the screen's right edge, then parks the view at the default position. The getters hand these
 * positions to the code that animates the card; heart changes are deferred through AnimationGlobal
 * and skipped once the card is destroyed.
 */
package p4t.smdg.modules.super_game;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import p4t.smdg.R;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.modules.game.main_view.cards.Card;
import p4t.smdg.modules.game.main_view.cards.assets.HeartState;

public class SuperGameCard extends Card {


    private static final int LEFT_HEART_FROM_RIGHT_SIDE_PX = 31;
    private static final int SHADOWS_DELTA_PX = 4;

    private int mDefaultPosX = 0;
    private int mFirstShowX = 0;

    private int mLikeX = 0;

    public SuperGameCard(View mainView){
        super(mainView);

        calculateDeltaWidth();
    }

    /**
     * The left panel's layout width must be a fixed pixel size for this arithmetic to hold.
     * Example at densityDpi 480: the delta is 480*35/320 = 52 after integer division. A 500 px
     * left panel then gives likeX 448, and a 1080 px screen gives a right panel 632 px wide that
     * starts at X 1080.
     */
    private void calculateDeltaWidth() {
        if (!mIsDead) {
            View tmpRightPanel = getView();
            RelativeLayout tmpLeftPanel = (RelativeLayout) mContext.findViewById(R.id.rlMyCard);

            //Extracting screen dimensions
            DisplayMetrics tmpMetrics = new DisplayMetrics();
            mContext.getWindowManager().getDefaultDisplay().getMetrics(tmpMetrics);

            int tmpMeasuredWidth = tmpLeftPanel.getLayoutParams().width;

            mDefaultPosX = tmpMetrics.widthPixels;
            int tmpDelta = tmpMetrics.densityDpi * 35 / 320;
            mLikeX = tmpMeasuredWidth - tmpDelta;
            mFirstShowX = mLikeX + GeneralInfo.getInstance().calculatePixels(40);

            int tmpNewWidth = tmpMetrics.widthPixels - mLikeX;
            // The new params carry only width and height, so any rules or margins on the old
            // params are not kept.
            RelativeLayout.LayoutParams tmpParam = new RelativeLayout.LayoutParams(tmpNewWidth, tmpRightPanel.getLayoutParams().height);

            tmpRightPanel.setLayoutParams(tmpParam);
            tmpRightPanel.requestLayout();

            setDefaultPos();
        }
    }

    public void setDefaultPos() {
        if (!mIsDead) {
            getView().setX(mDefaultPosX);
        }
    }

    public int getDefaultPosX() {
        return mDefaultPosX;
    }

    public int getFirstShowX() {
        return mFirstShowX;
    }

    public int getLikeX() {
        return mLikeX;
    }

    /**
     * Change the right panel's heart image to the given state
     */
    public void changeHeartState(HeartState state) {
        if (!mIsDead && mContext != null) {
            final View tmpPanel = getView();
            if (tmpPanel != null) {
                int image;
                switch (state) {
                    case LIKE:
                        image = R.drawable.right_panel_yes;
                        break;
                    case NOTHING:
                        image = R.drawable.right_panel;
                        break;
                    case UNLIKE:
                        image = R.drawable.right_panel_no;
                        break;
                    default:
                        image = R.drawable.right_panel;
                        break;
                }

                // Padding is saved because setting a background resource can replace the view's
                // padding with the drawable's own; it is restored after the swap.
                final int pL = tmpPanel.getPaddingLeft();
                final int pT = tmpPanel.getPaddingTop();
                final int pR = tmpPanel.getPaddingRight();
                final int pB = tmpPanel.getPaddingBottom();

                if (image > 0) {
                    final int backgroundRes = image;

                    AnimationGlobal.doHeavyCodeAfterAnimations(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked because the deferred runnable can run after the card has
                            // been destroyed.
                            if (!mIsDead) {
                                tmpPanel.setBackgroundResource(backgroundRes);
                                tmpPanel.setPadding(pL, pT, pR, pB);
                                tmpPanel.invalidate();
                                tmpPanel.requestLayout();
                            }
                        }
                    }, this, tmpPanel);
                }
            }
        }
    }

    /**
     * Set right heart to LIKE state
     */
    protected void setLikeRightHeart(){
        if (!mIsDead) {
            changeHeartState(HeartState.LIKE);
        }
    }

    /**
     * Disable any visual state of right heart
     */
    public void setNothingRightHeart(){
        if (!mIsDead) {
            changeHeartState(HeartState.NOTHING);
        }
    }

    /**
     * mIsDead is set first so guarded calls made during teardown are ignored. clearClass receives
     * this card, the same object passed with each deferred heart change.
     */
    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;

            AnimationGlobal.clearClass(this);

            mDefaultPosX = 0;
            mFirstShowX = 0;

            mLikeX = 0;

            super.stopAndDestruct();
        }
    }
}
