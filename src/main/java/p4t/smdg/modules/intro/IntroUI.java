/*
 * Builds the intro screen: scrolling presentation images, a pulsing arrow hint and a continue
 * button. The constructor waits for ON_ADDED_TO_STAGE, then onAddedToStage sends a stats event,
 * wires the views in initViews and dispatches UI_ADDED. Each scroll reports the direction and the
 * images' window positions to animateIcons, which plays the shared enlarge animation on an image
 * as it comes into view. A touch registers a view-tree scroll listener that hides the arrow hint
 * on the next scroll. Every callback checks mIsDead, because stopAndDestruct nulls the views and
 * listeners they use.
 */
package p4t.smdg.modules.intro;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.userinfo.UserInfoManager;

/**
 * Introduction screen.
 * Shows information about the game.
 */
public class IntroUI extends ObjectUI implements ICanBeDisplayed {

    /**
     * Event dispatched to this object's listeners when the continue button is pressed.
     */
    public static final String CONTINUE_CLICKED = "CONTINUE_CLICKED";
    /**
     * Event dispatched after initViews has wired all views, so listeners can rely on them.
     */
    public static final String UI_ADDED = "UI_ADDED";
    private Animation mAnimationEnlarge;
    private Button mBtnContinue = null;
    /**
     * The four Ready flags are true while an image may play its enlarge animation; animateIcons
     * clears one when the animation starts and sets it again only after that image leaves the
     * visible area, so each image plays once per appearance.
     */
    private boolean mCarReady = true;
    private boolean mSurferReady = true;
    private boolean mPodiumReady = true;
    private boolean mBeachReady = true;
    /**
     * True when the last scroll moved the content down (new top offset greater than old); this
     * picks which visibility threshold animateIcons uses.
     */
    private boolean mIsScrollDown = false;
    private ImageView mIv1 = null;
    private ImageView mIv2 = null;
    private ImageView mIv3 = null;
    private ImageView mIv4 = null;
    private ImageView mIvArrow = null;
    /**
     * Two-element arrays filled in place by getLocationInWindow on every scroll; index 1 is the
     * image's top edge in window pixels.
     */
    private int[] mLocationBeach;
    private int[] mLocationCar;
    private int[] mLocationPodium;
    private int[] mLocationSurfer;
    private RelativeLayout mRlModeDown;
    private IntroScrollView mSvScroll;
    private DisplayMetrics mDisplayMetrics;
    private Animation mFadeIn;
    /**
     * Filled from the scroll view's hit rect in initViews, but each getLocalVisibleRect call in
     * animateIcons overwrites it, so it serves only as a scratch output rect.
     */
    private Rect mScrollBounds;
    private Animation mFadeOut;
    private WindowManager mWM;
    private View.OnClickListener mBtnContinueListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!mIsDead) {
                dispatchEvent(CONTINUE_CLICKED);
            }
        }
    };
    private IntroScrollView.ScrollViewListener mIntroScroll = new IntroScrollView.ScrollViewListener() {
        @Override
        public void onScrollChanged(IntroScrollView scrollView, int l, int t, int oldL, int oldT) {
            if (!mIsDead) {
                // Direction is derived before the positions are read, so animateIcons sees both
                // for the same scroll step.
                mIsScrollDown = (t > oldT);
                mIv1.getLocationInWindow(mLocationCar);
                mIv2.getLocationInWindow(mLocationSurfer);
                mIv3.getLocationInWindow(mLocationPodium);
                mIv4.getLocationInWindow(mLocationBeach);
                animateIcons();
            }
        }
    };

    private View.OnTouchListener mScrollTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false while alive leaves the event to the scroll view, so scrolling still
            // works; after destruction the touch is consumed.
            boolean tmpIsTouch = false;
            if (mIsDead) {
                tmpIsTouch = true;
            } else {
                // Removing before adding keeps a single registration no matter how many touches
                // arrive.
                mSvScroll.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
                mSvScroll.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
            }
            return tmpIsTouch;
        }

    };


    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

        @Override
        public void onScrollChanged() {
            if (!mIsDead) {
                // Hides the hint on the first scroll after a touch; the null check covers scrolls
                // that come before initViews has run.
                if (mRlModeDown != null) {
                    mIvArrow.clearAnimation();
                    mRlModeDown.setVisibility(View.GONE);
                }
            }
        }
    };

    public IntroUI() {
        super(R.layout.m_intro_ru);
        if (!mIsDead) {
            // Views are looked up only once the layout is on stage, so all setup waits for this
            // event rather than running in the constructor.
            addEvent(ON_ADDED_TO_STAGE, new IEventsListener() {

                @Override
                public void invoke(Object... params) {
                    if (!mIsDead) {
                        onAddedToStage();
                    }
                }
            });
        }
    }

    /**
     * Together with mAnimationFadeOutListener this forms an endless loop: each fade's end starts
     * the other fade on the arrow, until the object is dead or the arrow reference is gone.
     */
    private Animation.AnimationListener mAnimationFadeInListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!mIsDead) {
                if (mIvArrow != null) {
                    mIvArrow.startAnimation(mFadeOut);
                }
            }

        }
    };

    private Animation.AnimationListener mAnimationFadeOutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!mIsDead) {
                if (mIvArrow != null) {
                    mIvArrow.startAnimation(mFadeIn);
                }
            }
        }
    };

    @Override
    public ObjectUI getUI() {
        // The screen is its own UI object for the ICanBeDisplayed contract.
        return this;
    }

    private void onAddedToStage() {
        if (!mIsDead) {
            AnalyticsModule.sendYMStats("окно_Интро");

            // initViews must come before UI_ADDED so that handlers of that event find the button
            // and images already set.
            initViews();
            dispatchEvent(UI_ADDED);
        }
    }

    private void initViews() {

        if (!mIsDead) {
            // Allocated once here and reused by every scroll callback.
            mLocationCar = new int[2];
            mLocationBeach = new int[2];
            mLocationPodium = new int[2];
            mLocationSurfer = new int[2];

            mBtnContinue = (Button) mMainView.findViewById(R.id.btnContinue);
            mBtnContinue.setOnClickListener(mBtnContinueListener);

            mIv1 = (ImageView) mMainView.findViewById(R.id.ivPresentation1);
            mIv2 = (ImageView) mMainView.findViewById(R.id.ivPresentation2);
            mIv3 = (ImageView) mMainView.findViewById(R.id.ivPresentation3);
            mIv4 = (ImageView) mMainView.findViewById(R.id.ivPresentation4);
            mAnimationEnlarge = AnimationUtils.loadAnimation(mContext, R.anim.enlarge);
            mIvArrow = (ImageView) mMainView.findViewById(R.id.imageView1);

            mRlModeDown = (RelativeLayout) mMainView.findViewById(R.id.rlMoveDownChaild);
            mSvScroll = (IntroScrollView) mMainView.findViewById(R.id.svPresentation);

            mFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
            mFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);

            // The fade listeners are attached right after this call; the fade-out ends on a later
            // frame, so its end callback still finds mAnimationFadeOutListener and the loop
            // starts.
            mIvArrow.startAnimation(mFadeOut);

            mFadeOut.setAnimationListener(mAnimationFadeOutListener);
            mFadeIn.setAnimationListener(mAnimationFadeInListener);

            // Only the first image starts visible; the others stay hidden until animateIcons
            // reveals them, while all Ready flags are still true.
            mIv1.setVisibility(View.VISIBLE);
            mIv2.setVisibility(View.INVISIBLE);
            mIv3.setVisibility(View.INVISIBLE);
            mIv4.setVisibility(View.INVISIBLE);
            mScrollBounds = new Rect();
            mSvScroll.getHitRect(mScrollBounds);
            mSvScroll.setOnTouchListener(mScrollTouch);
            mSvScroll.setScrollViewListener(mIntroScroll);
            mDisplayMetrics = new DisplayMetrics();
            // Full display metrics give heightPixels, which animateIcons compares against the
            // images' window positions.
            mWM = (WindowManager) mContext.getApplicationContext().getSystemService(mContext.WINDOW_SERVICE);
            mWM.getDefaultDisplay().getMetrics(mDisplayMetrics);


            final TextView tmpTvPresentation = (TextView) mMainView.findViewById(R.id.tvPresentation1);
            final TextView tmpTvPresentation2 = (TextView) mMainView.findViewById(R.id.tvPresentation2);
            final TextView tmpTvPresentation4 = (TextView) mMainView.findViewById(R.id.tvPresentation4);
            final TextView tmpTvPresentation5 = (TextView) mMainView.findViewById(R.id.tvPresentation5);
            final TextView tmpTvPresentation3 = (TextView) mMainView.findViewById(R.id.tvPresentation3);
            // gender 2 selects the female wording
            if (UserInfoManager.getInstance().getUserInfo().mGender == 2) {
                // Only this text varies by user; the other presentation texts come from the layout
                // as they are.
                tmpTvPresentation3.setText(mContext.getString(R.string.play_online_tet_a_tet_girl));
            } else {
                tmpTvPresentation3.setText(mContext.getString(R.string.play_online_tet_a_tet_boy));
            }

            // The custom font goes to the button and all five presentation texts in one call.
            SMFonts.setOtradaTo(mBtnContinue, tmpTvPresentation, tmpTvPresentation2, tmpTvPresentation3, tmpTvPresentation4, tmpTvPresentation5);
        }
    }

    /**
     * Plays the enlarge animation on each presentation image once it scrolls into view
     * and hides it again when it leaves the visible area.
     */
    private void animateIcons() {
        if (!mIsDead) {
            // getLocalVisibleRect is true while any part of the image is on screen; once it is
            // false the else branch resets the image so it can animate again on its next
            // appearance.
            if (mIv1.getLocalVisibleRect(mScrollBounds)) {
                if (mCarReady) {
                    if (mIsScrollDown) {
                        // Scrolling down, the animation starts once at least two thirds of the
                        // image is above the bottom of the display. Example: heightPixels 1920,
                        // image height 300 gives a threshold of (300/3)*2 = 200; top at 1700 gives
                        // 220 > 200 and plays, top at 1750 gives 170 and waits. Integer division
                        // rounds down first, so a height of 301 still gives 200.
                        if (mDisplayMetrics.heightPixels - mLocationCar[1] > ((mIv1.getHeight() / 3) * 2)) {

                            mIv1.setVisibility(View.VISIBLE);
                            mIv1.startAnimation(mAnimationEnlarge);
                            mCarReady = false;
                        }
                    } else {
                        // Scrolling up, the image's bottom edge (top plus height) must lie more
                        // than two thirds of its height below the window top. Example: height 300,
                        // top at -50 gives 250 > 200 and plays; top at -150 gives 150 and waits.
                        if ((mIv1.getHeight() + mLocationCar[1]) > ((mIv1.getHeight() / 3) * 2)) {
                            mIv1.setVisibility(View.VISIBLE);
                            mIv1.startAnimation(mAnimationEnlarge);
                            mCarReady = false;
                        }
                    }

                }

            } else {
                mCarReady = true;
                // Hiding and clearing the animation here make the image appear fresh, with its
                // enlarge animation, when it scrolls back in.
                mIv1.setVisibility(View.INVISIBLE);
                mIv1.clearAnimation();
            }

            // The surfer, podium and beach images repeat the same two-threshold rule with their
            // own Ready flags and location arrays; all four share one enlarge Animation instance.
            if (mIv2.getLocalVisibleRect(mScrollBounds)) {
                if (mSurferReady) {
                    if (mIsScrollDown) {
                        if (mDisplayMetrics.heightPixels - mLocationSurfer[1] > ((mIv2.getHeight() / 3) * 2)) {
                            mIv2.setVisibility(View.VISIBLE);
                            mIv2.startAnimation(mAnimationEnlarge);
                            mSurferReady = false;
                        }
                    } else {
                        if ((mIv2.getHeight() + mLocationSurfer[1]) > ((mIv2.getHeight() / 3) * 2)) {
                            mIv2.setVisibility(View.VISIBLE);
                            mIv2.startAnimation(mAnimationEnlarge);
                            mSurferReady = false;
                        }
                    }

                }

            } else {
                mSurferReady = true;
                mIv2.setVisibility(View.INVISIBLE);
                mIv2.clearAnimation();
            }

            if (mIv3.getLocalVisibleRect(mScrollBounds)) {
                if (mPodiumReady) {
                    if (mIsScrollDown) {
                        if (mDisplayMetrics.heightPixels - mLocationPodium[1] > ((mIv3.getHeight() / 3) * 2)) {
                            mIv3.setVisibility(View.VISIBLE);
                            mIv3.startAnimation(mAnimationEnlarge);
                            mPodiumReady = false;
                        }
                    } else {
                        if ((mIv3.getHeight() + mLocationPodium[1]) > ((mIv3.getHeight() / 3) * 2)) {
                            mIv3.setVisibility(View.VISIBLE);
                            mIv3.startAnimation(mAnimationEnlarge);
                            mPodiumReady = false;
                        }
                    }
                }

            } else {
                mPodiumReady = true;
                mIv3.setVisibility(View.INVISIBLE);
                mIv3.clearAnimation();
            }

            if (mIv4.getLocalVisibleRect(mScrollBounds)) {
                if (mBeachReady) {
                    if (mIsScrollDown) {
                        if (mDisplayMetrics.heightPixels - mLocationBeach[1] > ((mIv4.getHeight() / 3) * 2)) {
                            mIv4.setVisibility(View.VISIBLE);
                            mIv4.startAnimation(mAnimationEnlarge);
                            mBeachReady = false;
                        }
                    } else {
                        if ((mIv4.getHeight() + mLocationBeach[1]) > ((mIv4.getHeight() / 3) * 2)) {
                            mIv4.setVisibility(View.VISIBLE);
                            mIv4.startAnimation(mAnimationEnlarge);
                            mBeachReady = false;
                        }
                    }
                }

            } else {
                mBeachReady = true;
                mIv4.setVisibility(View.INVISIBLE);
                mIv4.clearAnimation();
            }
        }
    }

    /**
     * stops all async callbacks and
     * prepares object for GC (nulls references)
     */
    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            // Set first so any callback still queued on the views returns early instead of
            // touching the fields nulled below; the outer check makes repeated calls do nothing.
            mIsDead = true;

            // Removes this screen's back-button action so the back stack stops calling into a
            // destroyed screen.
            BackStackManager.clearBackAction(IntroUI.class);

            mAnimationEnlarge = null;
            mAnimationFadeInListener = null;
            mAnimationFadeOutListener = null;
            if (mBtnContinue != null) {
                mBtnContinue.setOnClickListener(null);
                mBtnContinue = null;
            }
            if (mSvScroll != null) {
                // Listeners are detached from the still-referenced scroll view before the
                // reference is dropped, so the view no longer holds callbacks into this object.
                mSvScroll.setOnTouchListener(null);
                mSvScroll.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
                mSvScroll.setScrollViewListener(null);
                mSvScroll = null;
            }
            mBtnContinueListener = null;
            mDisplayMetrics = null;
            mFadeIn = null;
            mFadeOut = null;
            // Flags go back to their initial values.
            mCarReady = true;
            mBeachReady = true;
            mIntroScroll = null;
            mPodiumReady = true;
            mSurferReady = true;
            mIsScrollDown = false;
            mIv1 = null;
            mIv2 = null;
            mIv3 = null;
            mIv4 = null;
            mIvArrow = null;
            mLocationCar = null;
            mLocationSurfer = null;
            mLocationPodium = null;
            mLocationBeach = null;
            mOnScrollChangedListener = null;
            mRlModeDown = null;
            mScrollBounds = null;
            mScrollTouch = null;
            mWM = null;
            // The parent's teardown runs last, after this class has released its own views and
            // listeners.
            super.stopAndDestruct();
        }
    }
}
