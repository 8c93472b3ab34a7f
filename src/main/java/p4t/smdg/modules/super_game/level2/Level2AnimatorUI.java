/*
 * Animates the level-2 overlay. Eight right-half images fly from one start point to given targets,
 * and eight life images fly from a given point to precomputed slots. When ON_ADDED_TO_STAGE fires,
 * the image views are looked up, every half is stacked at the avatar coordinates with the half
 * size, and UI_ON_INIT is dispatched. moveHalf and showLife each take the head of their lists, so
 * each works for at most eight calls, and showLife is also limited by how many coordinates were
 * supplied. Finished animations dispatch ANIM_SHOWN. Each queued step checks mIsDead, so work
 * still pending after stopAndDestruct does nothing.
 */
package p4t.smdg.modules.super_game.level2;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.modules.super_game.ViewSize;

public class Level2AnimatorUI extends ObjectUI
{
    /**
     * This event is dispatched when a half or life animation ends; the life version also carries
     * the animated view.
     */
    public static final String ANIM_SHOWN = "ANIM_SHOWN";
    /**
     * These are halves not yet moved; moveHalf removes them from the front.
     */
    private List<ImageView> mRightHalfsImages = null;
    private List<ImageView> mLivesImages = null;
    /**
     * Target slots are consumed in step with mLivesImages. This is the caller's list itself, so
     * clearing it in stopAndDestruct empties the caller's list too.
     */
    private List<Coords> mLivesCoords = null;
    /**
     * Counts moveHalf calls so that each half starts later; for example, the third call waits 3 *
     * 1000 = 3000 ms.
     */
    private int mMoveDelayFactor = 0;
    /**
     * The flight time of one half, in milliseconds.
     */
    private static final int HALFS_MOVE_SPEED = 800;
    /**
     * The per-call start delay step, in milliseconds.
     */
    private static final int HALFS_START_SPEED = 1000;
    protected static final String UI_ON_INIT = "UI_ON_INIT";

    /**
     * avaCoords and halfSize are captured for use once the view is on stage, when the image views
     * exist.
     */
    public Level2AnimatorUI(final Coords avaCoords, List<Coords> livesCoords, final ViewSize halfSize)
    {
        super(R.layout.m_level2_animator);
        mLivesCoords = livesCoords;
        addEvent(ON_ADDED_TO_STAGE, new IEventsListener()
        {
            @Override
            public void invoke(Object... obj)
            {
                // If the object was destroyed before it reached the stage, setup is skipped.
                if (!mIsDead)
                    onAddedToStage(avaCoords, halfSize);
            }
        });
    }

    public void onAddedToStage(Coords avaCoords, ViewSize halfSize)
    {
        //init imageviews
        initHalfsList();
        // Both lists must exist before initHalfsAttrs positions the halves. UI_ON_INIT comes last,
        // so its listeners can already call moveHalf.
        initLivesList();
        initHalfsAttrs(avaCoords, halfSize.mWidth, halfSize.mHeight);
        dispatchEvent(UI_ON_INIT);
    }

    private void initHalfsList()
    {
        if (mIsDead) return;
        //initialize hafls images
        mRightHalfsImages = new ArrayList<>(8);
        mRightHalfsImages.add((ImageView) mMainView.findViewById(R.id.ivRightHalfAni_1));
        mRightHalfsImages.add((ImageView) mMainView.findViewById(R.id.ivRightHalfAni_2));
        mRightHalfsImages.add((ImageView) mMainView.findViewById(R.id.ivRightHalfAni_3));
        mRightHalfsImages.add((ImageView) mMainView.findViewById(R.id.ivRightHalfAni_4));
        mRightHalfsImages.add((ImageView) mMainView.findViewById(R.id.ivRightHalfAni_5));
        mRightHalfsImages.add((ImageView) mMainView.findViewById(R.id.ivRightHalfAni_6));
        mRightHalfsImages.add((ImageView) mMainView.findViewById(R.id.ivRightHalfAni_7));
        mRightHalfsImages.add((ImageView) mMainView.findViewById(R.id.ivRightHalfAni_8));
    }

    private void initLivesList()
    {
        if (mIsDead) return;
        //initialize lives images
        mLivesImages = new ArrayList<>(8);
        mLivesImages.add((ImageView) mMainView.findViewById(R.id.ivLives_1));
        mLivesImages.add((ImageView) mMainView.findViewById(R.id.ivLives_2));
        mLivesImages.add((ImageView) mMainView.findViewById(R.id.ivLives_3));
        mLivesImages.add((ImageView) mMainView.findViewById(R.id.ivLives_4));
        mLivesImages.add((ImageView) mMainView.findViewById(R.id.ivLives_5));
        mLivesImages.add((ImageView) mMainView.findViewById(R.id.ivLives_6));
        mLivesImages.add((ImageView) mMainView.findViewById(R.id.ivLives_7));
        mLivesImages.add((ImageView) mMainView.findViewById(R.id.ivLives_8));
    }

    private void initHalfsAttrs(Coords coords, int width, int height)
    {
        if (mIsDead) return;
        // If the halves list was never built, the loop does nothing.
        for (int i = 0; mRightHalfsImages != null && i < mRightHalfsImages.size(); i++)
        {
            ImageView tmpImageView = mRightHalfsImages.get(i);
            // Every half starts stacked at the same avatar point.
            tmpImageView.setX(coords.mLeft);
            tmpImageView.setY(coords.mTop);
            // Min and max are set to the same values to pin each half to the given size.
            tmpImageView.setMaxWidth(width);
            tmpImageView.setMinimumWidth(width);
            tmpImageView.setMaxHeight(height);
            tmpImageView.setMinimumHeight(height);
        }
    }

    protected void moveHalf(final Coords coords, final IListener toStartLivesListener)
    {
        if (mIsDead) return;
        // The half is removed on the calling thread before the UI post. A ninth call finds the
        // list empty and throws.
        final View tmpView = mRightHalfsImages.remove(0);
        runOnUI(new Runnable()
        {
            @Override
            public void run()
            {
                if (mIsDead) return;
                // The half starts at 50% scale and grows back to full size during its flight.
                tmpView.setScaleX(0.5f);
                tmpView.setScaleY(0.5f);
                // The delay grows with each call: 1000 ms for the first, 2000 ms for the second,
                // and so on. Calls made together therefore launch halves about a second apart.
                final int tmpDelay = ++mMoveDelayFactor * HALFS_START_SPEED;
                tmpView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mIsDead) return;
                        tmpView.setVisibility(View.VISIBLE);
                        // The animation is registered under this object, the same key that
                        // stopAndDestruct passes to AnimationGlobal.clearClass. The chained calls
                        // set an 800 ms eased move back to scale 1 at the target coordinates.
                        AnimationGlobal.animate(tmpView,
                                Level2AnimatorUI.this, new IListener()
                                {
                                    @Override
                                    public void onCall(Object... args)
                                    {
                                        if (mIsDead) return;
                                        // The caller's listener runs before ANIM_SHOWN is
                                        // dispatched.
                                        if (toStartLivesListener != null)
                                            toStartLivesListener.onCall();
                                        dispatchEvent(ANIM_SHOWN);
                                    }
                                }).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(HALFS_MOVE_SPEED).scaleX(1f).scaleY(1f)
                                .x(coords.mLeft).y(coords.mTop);
                    }
                }, tmpDelay);
            }
        });
    }

    public void showLife(final Coords coords)
    {
        if (mIsDead) return;
        runOnUI(new Runnable()
        {
            @Override
            public void run()
            {
                // mLivesImages is null before the object reaches the stage and after destruction.
                if (mIsDead || mLivesImages == null) return;
                // Views and target slots are removed together, so the i-th life always goes to the
                // i-th slot. Calling this more times than there are items throws.
                final View tmpView = mLivesImages.remove(0);
                final Coords tmpEndCoords = mLivesCoords.remove(0);
                // The view is centred on the given point using integer halves; for example, width
                // 40 at left 100 gives x = 80.
                tmpView.setX(coords.mLeft - tmpView.getWidth() / 2);
                tmpView.setY(coords.mTop - tmpView.getHeight() / 2);
                tmpView.setVisibility(View.VISIBLE);
                // Each life flies to its slot over 2000 ms with easing.
                AnimationGlobal.animate(tmpView, Level2AnimatorUI.this, new IListener()
                {
                    @Override
                    public void onCall(Object... args)
                    {
                        if (mIsDead) return;
                        // The view is sent with the event, so a listener can later pass it to
                        // makeLifeInvisible.
                        dispatchEvent(ANIM_SHOWN, tmpView);
                    }
                }).x(tmpEndCoords.mLeft).y(tmpEndCoords.mTop).setDuration(2000).setInterpolator(new AccelerateDecelerateInterpolator());
            }
        });
    }

    public void makeLifeInvisible(final ImageView view)
    {
        if (mIsDead || view == null) return;
        // Hiding is queued on the view's UI thread and rechecks mIsDead when it runs.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mIsDead) return;
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void stopAndDestruct()
    {
        // A second call returns here, so teardown runs only once.
        if (mIsDead) return;
        mIsDead = true;
        // AnimationGlobal entries for this object are cleared before the lists are dropped, and
        // any callback that still runs exits on mIsDead.
        AnimationGlobal.clearClass(this);
        if (mLivesCoords != null)
        {
            mLivesCoords.clear();
            mLivesCoords = null;
        }
        if (mLivesImages != null)
        {
            mLivesImages.clear();
            mLivesImages = null;
        }
        // The delay step is reset.
        mMoveDelayFactor = 0;
        if (mRightHalfsImages != null)
        {
            mRightHalfsImages.clear();
            mRightHalfsImages = null;
        }
        super.stopAndDestruct();
    }
}
