/*
 * Loader screen from the m_pre_intro layout that animates dots beside a loading label. When the
 * base class fires ON_ADDED_TO_STAGE, init finds both text views, sets their font, sets
 * mIsAlreadyInit and starts a repeating dot task. Only after that is UI_ADDED dispatched, so
 * listeners get a ready loader. stopProgress cancels the task, and stopAndDestruct marks the
 * loader dead and drops all pending handler work.
 */
package p4t.smdg.modules.preintro;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;

public class LoaderUI extends ObjectUI implements ICanBeDisplayed {

    /**
     * Fired after init finishes; LoadingManager waits for it when hide comes before the loader is
     * on stage.
     */
    public static final String UI_ADDED = "UI_ADDED";

    private TextView mLoadingProgress = null;
    private TextView mLoadingProgressDots = null;
    private Handler mHandler = null;

    /**
     * Read by LoadingManager to choose between fading the loader and waiting for UI_ADDED.
     */
    public boolean mIsAlreadyInit = false;
    private int mProgressStep = 0;
    private Runnable mLoadingProgressTask = null;

    public LoaderUI() {
        super(R.layout.m_pre_intro);

        if (mIsDead) return;

        addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {
            @Override
            public void invoke(Object... o) {
                if (mIsDead) return;
                onAddedToStage();
            }
        });
    }

    private void onAddedToStage() {
        init();
        dispatchEvent(UI_ADDED);
    }

    // PRIVATE /////////////////////////////////////////////////////////////////////////////////////

    private void init() {
        if (mIsDead) return;

        mIsAlreadyInit = true;

        // Created here rather than in the constructor, so it stays null if the loader never
        // reaches the stage; the no-argument Handler binds to the calling thread's looper.
        mHandler = new Handler();

        mLoadingProgress = (TextView) mMainView.findViewById(R.id.txtLoading);
        mLoadingProgressDots = (TextView) mMainView.findViewById(R.id.txtLoadingDots);
        SMFonts.setOtradaTo(mLoadingProgress, mLoadingProgressDots);

        startProgress();
    }

    private void startProgress() {
        if (mIsDead) return;
        // A running task is never started twice; stopProgress nulls this field so that a later
        // start can go ahead.
        if (mLoadingProgressTask != null) return;

        // Starting at 1 makes the first frame one dot. Frames run ".", "..", "...", "", and after
        // "..." the step goes 4 and wraps to 0, giving four frames per 1400 ms.
        mProgressStep = 1;
        mLoadingProgressTask = new Runnable() {
            @Override
            public void run() {
                if (mIsDead) return;

                mLoadingProgress.setVisibility(View.VISIBLE);
                mLoadingProgressDots.setVisibility(View.VISIBLE);

                if (mProgressStep == 0) {
                    mLoadingProgressDots.setText("");
                } else if (mProgressStep == 1) {
                    mLoadingProgressDots.setText(".");
                } else if (mProgressStep == 2) {
                    mLoadingProgressDots.setText("..");
                } else if (mProgressStep == 3) {
                    mLoadingProgressDots.setText("...");
                }

                mProgressStep++;
                if (mProgressStep > 3) mProgressStep = 0;

                mHandler.postDelayed(this, 350);
            }
        };

        // The first frame runs on the activity's UI thread; later frames are reposted to mHandler
        // until the loader is dead or its callbacks are removed.
        mContext.runOnUiThread(mLoadingProgressTask);
    }

    public void stopProgress() {
        if (mIsDead) return;
        if (mHandler == null || mLoadingProgressTask == null) return;

        mHandler.removeCallbacks(mLoadingProgressTask);
        mLoadingProgressTask = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // INTERFACE ///////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ObjectUI getUI() {
        return this;
    }

    @Override
    public void stopAndDestruct() {
        if (mIsDead) return;
        mIsDead = true;

        stopProgress();
        if (mHandler != null) {
            // A null token removes every pending callback and message on this handler, including
            // any queued dot frame.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        mLoadingProgress = null;
        mLoadingProgressDots = null;

        mProgressStep = 0;
        mLoadingProgressTask = null;

        super.stopAndDestruct();
    }

}
