package p4t.smdg.core.framework.animation;

import android.graphics.Point;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.utils.Out;

/**
 * This class designed to scroll something on screen
 *
 */
public class AnimationMoveTo {
    /**
     * Storage of actual animations. Provides to work simultaneous with different objects
     */
    static Map<View, OldTimer> ANIMS_DICT = null;

    /**
     * Animates target translation to point with smooth factor and handles on finish with 2 possible
     * ways of callbacks: with the target passed to the callback, or without arguments as fallback
     *
     * @param context       Activity used to run every animation step on the UI thread
     * @param target        Element which you need to scroll
     * @param targetPoint   Translation the element should reach
     * @param finishHandler Callback on finish movement
     * @param moveFactor    Count of fragments to divide to show actual scrolling distance. Can't be zero
     * @param addFunction   This function will be called every step of scrolling, after the step
     *                      is applied, so you can additionally correct position of object.
     */
    public static void moveTo(final FragmentActivity context, final View target, final Point targetPoint, final IListener finishHandler, final int moveFactor,
                              final IListener addFunction) {
        // Created lazily; keyed by view so several views can move at once, one movement per view.
        if (ANIMS_DICT == null) ANIMS_DICT = new HashMap<View, OldTimer>();
        final Timer tmpTimer = new Timer();
        final TimerTask tmpTimerEvent = new TimerTask() {
            // Current timer event
            @Override
            public void run() {
                final TimerTask self = this;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ANIMS_DICT.get(target) == null || ANIMS_DICT.get(target).getTt() != self) return;
                        // Each step covers 1/moveFactor of the remaining distance: target 100,
                        // position 0, moveFactor 4 gives 25, then 18.75 from 25, and so on.
                        float tmpDX = (targetPoint.x - target.getTranslationX()) / moveFactor;
                        float tmpDY = (targetPoint.y - target.getTranslationY()) / moveFactor;
                        // Steps below one pixel become one pixel in the direction of travel, so
                        // the movement cannot stall on ever smaller steps.
                        if (Math.abs(tmpDX) < 1 && tmpDX != 0.0f) tmpDX = tmpDX / Math.abs(tmpDX);
                        if (Math.abs(tmpDY) < 1 && tmpDY != 0.0f) tmpDY = tmpDY / Math.abs(tmpDY);
                        target.setTranslationX(target.getTranslationX() + tmpDX);
                        target.setTranslationY(target.getTranslationY() + tmpDY);
                        // Within one pixel the position snaps to the target, so the exact equality
                        // check below can become true.
                        if (Math.abs(targetPoint.x - target.getTranslationX()) <= 1) target.setTranslationX(targetPoint.x);
                        if (Math.abs(targetPoint.y - target.getTranslationY()) <= 1) target.setTranslationY(targetPoint.y);
                        if (addFunction != null) addFunction.onCall();
                        if (target.getTranslationX() == targetPoint.x && target.getTranslationY() == targetPoint.y) {
                            if (finishHandler != null) {
                                // Any exception from the one-argument call, including one thrown
                                // by the handler itself, leads to the no-argument call.
                                try {
                                    finishHandler.onCall(target);
                                } catch (Exception e) {
                                    finishHandler.onCall();
                                }
                            }
                            Out._l("sm_anim", "Anim <3>");
                            clearAnim(target);
                        }
                    }
                });
            }
        };
        // Stops a movement already running on the same view before the new one is registered.
        clearAnim(target);
        OldTimer tmpObj = new OldTimer();
        tmpObj.setT(tmpTimer);
        tmpObj.setTt(tmpTimerEvent);
        ANIMS_DICT.put(target, tmpObj);
        // The timer thread fires every 50 ms with no initial delay; each tick posts one step to
        // the UI thread.
        tmpTimer.scheduleAtFixedRate(tmpTimerEvent, 0, 50);
    }

    /**
     * Removes animation which already performs on target. Call this method if you want to
     * stop animation
     */
    public static void clearAnim(Object target) {
        // Accepts any key; a target with no running movement is left alone.
        if (ANIMS_DICT == null) ANIMS_DICT = new HashMap<View, OldTimer>();
        if (ANIMS_DICT.get(target) != null) {
            OldTimer tmpOldTimer = ANIMS_DICT.get(target);
            Timer timer = tmpOldTimer.getT();
            TimerTask timerTask = tmpOldTimer.getTt();
            timer.cancel();
            timerTask.cancel();
            ANIMS_DICT.remove(target);
        }
    }

    static class OldTimer {
        private Timer t;
        private TimerTask tt;

        public Timer getT() {
            return t;
        }

        public void setT(Timer t) {
            this.t = t;
        }

        public TimerTask getTt() {
            return tt;
        }

        public void setTt(TimerTask tt) {
            this.tt = tt;
        }
    }
}
