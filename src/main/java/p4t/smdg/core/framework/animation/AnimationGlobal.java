/*
 * Coordinates view animations with blocks of heavy work so the two do not overlap: animate() hands
 * out a SmartAnimator per view and caller, and doHeavyCodeAfterAnimations() runs work at once or
 * queues it until no caller is animating. While heavy code runs, mCodeStarted holds back newly
 * requested animations, whose values the SmartAnimator buffers until checkHeavyCodes releases
 * them. When an animation ends, animationEnded drops it from the per-caller registry and
 * checkAnimations runs queued heavy code and then the callbacks registered with doAfterAnimations
 * for that caller. All state lives in static maps keyed by the caller object, and clearClass
 * removes one caller's entries and cancels its running animators.
 */
package p4t.smdg.core.framework.animation;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.os.Handler;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.framework.GeneralInfo;

/**
 * AnimationGlobal class.
 * Makes centralized access to animations, callbacks and background jobs.
 *
 */
public class AnimationGlobal {

    /**
     * Views animating right now, grouped by caller; a caller's entry is removed when its last view
     * finishes, so a missing entry means that caller is idle and the map's size counts the callers
     * still animating.
     */
    private static Map<Object, AnimatorObject> mTestMap=new HashMap<Object, AnimatorObject>();
    /**
     * Animations requested while heavy code ran, per caller and in request order; checkHeavyCodes
     * registers and starts them once all heavy code has ended.
     */
    private static Map<Object, ArrayList<AnimationParamsHolder>> mAfterHeavyCodeOrder=new HashMap<Object, ArrayList<AnimationParamsHolder>>();
    /**
     * Callbacks waiting for a caller's animations to finish; read and written only under
     * mAfterAnimationCallbacksLock.
     */
    private static Map<Object, ArrayList<IListener>> mAfterAnimationCallbacks=new HashMap<Object, ArrayList<IListener>>();
    private static final Object mAfterAnimationCallbacksLock=new Object();
    /**
     * Heavy code submitted while some caller was animating, keyed by its source, waiting for
     * checkAnimations to find no animation left.
     */
    private static Map<Object, ArrayList<HeavyCode>> mHeavyCodesToDoList= new HashMap<Object, ArrayList<HeavyCode>>();
    /**
     * True from a heavy code start until every caller's heavy code has ended; while set,
     * SmartAnimator.start keeps values instead of applying them.
     */
    private static boolean mCodeStarted=false;
    /**
     * Created without a Looper argument, so it is bound to the thread that initialises the class;
     * it carries the heavy code timeout.
     */
    private static Handler mHandler=new Handler();
    /**
     * Only one timeout exists at a time: each start replaces it, so the five seconds count from
     * the latest start.
     */
    private static Runnable mHeavyTaskChecker=null;
    /**
     * Count of running heavy code per caller, one Boolean per start, one removed per end; the map
     * is empty only when no heavy code runs for any caller.
     */
    private static Map<Object,ArrayList<Boolean>> mHeavyCodesMap=new HashMap<Object,ArrayList<Boolean>>();

    public static synchronized SmartAnimator animate(final View viewToAnimate, final Object caller) {
        return animate(viewToAnimate,caller,null);
    }

    public static synchronized SmartAnimator animate(final View viewToAnimate, final Object caller, final IListener onAnimEndCallBack) {
        final SmartAnimator tmpAnimator=new SmartAnimator(viewToAnimate);
        // Drawn through a hardware layer while animating; onAnimationEnd sets it back to none.
        viewToAnimate.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Registered before its listener is set: replacing an earlier animator of the same view
        // cancels it, and that clears the listener of the view's one ViewPropertyAnimator.
        AnimationParamsHolder tmpAnimationParams=new AnimationParamsHolder(viewToAnimate,caller,tmpAnimator);
        // While heavy code runs the animator is only queued, not put into mTestMap, so
        // doAfterAnimations and checkAnimationsProgress do not count it until checkHeavyCodes
        // releases it.
        if(mCodeStarted){
            if(mAfterHeavyCodeOrder.get(caller)==null){
                mAfterHeavyCodeOrder.put(caller,new ArrayList<AnimationParamsHolder>());
            }
            mAfterHeavyCodeOrder.get(caller).add(tmpAnimationParams);
        } else {
            addAnimationToMap(tmpAnimationParams);
        }
        // setListener also calls start, so outside heavy code this is where the view's
        // ViewPropertyAnimator is fetched and bound to this listener.
        tmpAnimator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                viewToAnimate.setLayerType(View.LAYER_TYPE_NONE, null);
                animation.removeListener(this);
                // The shared listener is cleared before animationEnded, so a new animate() on the
                // same view made by heavy code or callbacks run from there keeps the listener it
                // sets.
                tmpAnimator.clearListenerImmediately();
                animationEnded(caller, viewToAnimate);
                final Runnable tmpRunnable=new Runnable() {
                    @Override
                    public void run() {
                        if(onAnimEndCallBack!=null){
                            onAnimEndCallBack.onCall();
                        }
                    }
                };
                // Posted to the view instead of called here, so it runs after this end event and
                // after the heavy code and callbacks that animationEnded triggers.
                viewToAnimate.post(tmpRunnable);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        return tmpAnimator;
    }

    /**
     * If this caller already animates the same view, the old animator is cancelled and then
     * overwritten by put, so each view has at most one registered animator per caller; another
     * caller animating the same view keeps its own entry.
     */
    private static void addAnimationToMap(AnimationParamsHolder animationParams){
        if(mTestMap.get(animationParams.mCaller)!=null){
            if(mTestMap.get(animationParams.mCaller).mAnimators.get(animationParams.mViewToAnimate)!=null){
                mTestMap.get(animationParams.mCaller).mAnimators.get(animationParams.mViewToAnimate).cancel();
            }
        } else {
            mTestMap.put(animationParams.mCaller,new AnimatorObject());
        }
        if(mTestMap.get(animationParams.mCaller)!=null){
            mTestMap.get(animationParams.mCaller).mAnimators.put(animationParams.mViewToAnimate,animationParams.mSmartAnimator);
        }
    }

    /**
     * Runs the callback at once, on the calling thread, when the source has nothing in mTestMap;
     * otherwise it waits until that source's last animation ends, and clearClass discards it
     * unrun. A null callback is ignored.
     */
    public static void doAfterAnimations(IListener callback,Object animationSource){
        if(callback!=null){
            int tmpSourceAnims;
            if(mTestMap.get(animationSource)==null){
                tmpSourceAnims=0;
            } else {
                tmpSourceAnims=mTestMap.get(animationSource).mAnimators.size();
            }
            if(tmpSourceAnims<1){
                callback.onCall();
            } else {
                synchronized (mAfterAnimationCallbacksLock){
                    if(mAfterAnimationCallbacks.get(animationSource)==null){
                        mAfterAnimationCallbacks.put(animationSource,new ArrayList<IListener>());
                    }
                    mAfterAnimationCallbacks.get(animationSource).add(callback);
                }
            }
        }
    }

    public static void doHeavyCodeAfterAnimations(Runnable code,Object heavyCodeSource){
        doHeavyCodeAfterAnimations(code,heavyCodeSource,null);
    }
    /**
     * Unlike doAfterAnimations this waits for every caller's animations, not only those of
     * heavyCodeSource. Example: A is idle while B animates one view, so A's code is queued and
     * runs when B's view ends.
     */
    public static void doHeavyCodeAfterAnimations(Runnable code,Object heavyCodeSource,View postObject){
        HeavyCode tmpCode=new HeavyCode(code,heavyCodeSource,postObject);
        if(checkAnimationsProgress()){
            if(mHeavyCodesToDoList.get(heavyCodeSource)==null){
                mHeavyCodesToDoList.put(heavyCodeSource,new ArrayList<HeavyCode>());
            }
            mHeavyCodesToDoList.get(heavyCodeSource).add(tmpCode);
        } else {
            runHeavyCode(tmpCode);
        }
    }

    /**
     * The heavy period starts before the code runs and ends right after it, or with a postObject
     * only when that view's queue reaches the posted end, so animations requested up to then are
     * held back. If the code throws, the end is never reached and the five-second timeout ends it
     * instead.
     */
    private static void runHeavyCode(final HeavyCode code){
        heavyCodeStarted(code.mHeavyCodeSource);
        code.mCode.run();
        if(code.mPostObject==null){
            heavyCodeEnded(code.mHeavyCodeSource);
        } else {
            code.mPostObject.post(new Runnable() {
                @Override
                public void run() {
                    heavyCodeEnded(code.mHeavyCodeSource);
                }
            });
        }
    }

    /**
     * Removing the view can leave the caller with no entry, which checkAnimations and
     * doAfterAnimations treat as finished.
     */
    private static synchronized void animationEnded(Object animationSource,View viewToAnimate) {
        AnimatorObject tmpAnimatorObject=mTestMap.get(animationSource);
        tmpAnimatorObject.mAnimators.remove(viewToAnimate);
        if(tmpAnimatorObject.mAnimators.size()==0){
            mTestMap.remove(animationSource);
        }
        checkAnimations(animationSource);
    }

    private static void checkAnimations(Object animationSource) {
        // Queued heavy code runs only when no caller at all is animating, and before the source's
        // after-animation callbacks. Each goes through doHeavyCodeAfterAnimations again, so once
        // an earlier one has started animations the rest wait for them in a new list, which is
        // also where heavy code queued meanwhile goes.
        if(mTestMap.size()==0){
            Map<Object,ArrayList<HeavyCode>> tmpHeavyCodes=mHeavyCodesToDoList;
            mHeavyCodesToDoList=new HashMap<Object, ArrayList<HeavyCode>>();
            for(Map.Entry<Object,ArrayList<HeavyCode>> entry:tmpHeavyCodes.entrySet()){
                ArrayList<HeavyCode> tmpToDoList=entry.getValue();
                for(HeavyCode tmpHeavyCode:tmpToDoList){
                    doHeavyCodeAfterAnimations(tmpHeavyCode.mCode,tmpHeavyCode.mHeavyCodeSource,tmpHeavyCode.mPostObject);
                }
                tmpToDoList.clear();
            }
            tmpHeavyCodes.clear();
        }
        if(mTestMap.get(animationSource)==null){
            ArrayList<IListener> tmpCallbacksList;
            // The callbacks are copied and their entry removed under the lock, then run outside
            // it, so a callback that calls doAfterAnimations for the same source adds to a new
            // list rather than the one being iterated.
            synchronized (mAfterAnimationCallbacksLock){
                if(mAfterAnimationCallbacks.get(animationSource)==null){
                    tmpCallbacksList=new ArrayList<IListener>();
                } else {
                    tmpCallbacksList=new ArrayList<IListener>(mAfterAnimationCallbacks.get(animationSource));
                }
                mAfterAnimationCallbacks.remove(animationSource);
            }
            for(IListener tmpCallback:tmpCallbacksList){
                tmpCallback.onCall();
            }
            tmpCallbacksList.clear();
        }
    }

    /**
     * The caller's callbacks and queued work are discarded, not run, and its running animators are
     * cancelled with their listener detached first. Dropping its heavy code count may let
     * checkHeavyCodes release other callers' deferred animations, and checkAnimations may then run
     * queued heavy code if nothing animates.
     */
    public static synchronized void clearClass(Object caller){
        mHeavyCodesMap.remove(caller);
        mHeavyCodesToDoList.remove(caller);
        mAfterHeavyCodeOrder.remove(caller);
        synchronized (mAfterAnimationCallbacksLock){
            mAfterAnimationCallbacks.remove(caller);
        }
        AnimatorObject tmpAnimatorObject=mTestMap.remove(caller);
        if(tmpAnimatorObject!=null){
            for(Map.Entry<View,SmartAnimator> entry:tmpAnimatorObject.mAnimators.entrySet()){
                entry.getValue().cancel();
            }
            tmpAnimatorObject.mAnimators.clear();
        }
        checkHeavyCodes();
        checkAnimations(caller);
    }

    public static boolean checkAnimationsProgress(){
        return checkAnimationsProgress(null);
    }

    /**
     * Null counts the callers with a running animation; a source counts the views it is animating.
     * Example: A animates two views and B one, so null gives 2, A gives 2 and an unknown source 0;
     * any count above zero returns true.
     */
    public static boolean checkAnimationsProgress(Object animationSource) {
        int tmpSourceAnims;
        if(animationSource==null){
            tmpSourceAnims=mTestMap.size();
        } else {
            if(mTestMap.get(animationSource)==null){
                tmpSourceAnims=0;
            } else {
                tmpSourceAnims=mTestMap.get(animationSource).mAnimators.size();
            }
        }
        return tmpSourceAnims>0;
    }

    /**
     * Each start adds one entry for the caller, which heavyCodeEnded removes; starting while an
     * animation runs is only reported, not prevented.
     */
    private static synchronized void heavyCodeStarted(final Object caller){
        mCodeStarted=true;
        if(checkAnimationsProgress()){
            try {
                GeneralInfo.getInstance().sendWarning(new Exception("!!! HeavyCodeStarted while animation is doing: mTestMap.size=" + (mTestMap != null ? mTestMap.size() : "0")), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(mHeavyCodesMap.get(caller)==null){
            mHeavyCodesMap.put(caller,new ArrayList<Boolean>());
        }
        mHeavyCodesMap.get(caller).add(true);
        if(mHeavyTaskChecker!=null){
            mHandler.removeCallbacks(mHeavyTaskChecker);
        }
        // After 5000 ms this ends one heavy code entry of this start's caller, warning first when
        // GeneralInfo.checkOurs() is true; checkHeavyCodes cancels it once no heavy code remains.
        mHeavyTaskChecker=new Runnable(){
            @Override
            public void run() {
                if(GeneralInfo.getInstance().checkOurs()){
                    GeneralInfo.getInstance().sendWarning(new Exception("Be aware! Function heavyCodeStarted but never stopped!"), true);
                }
                mHandler.removeCallbacks(this);
                mHeavyTaskChecker=null;
                heavyCodeEnded(caller);
            }
        };
        mHandler.postDelayed(mHeavyTaskChecker,5000L);
    }

    /**
     * Removes one count of the caller; when none is recorded, as for a posted end arriving after
     * clearClass removed the caller, only a warning is sent.
     */
    private static synchronized void heavyCodeEnded(final Object caller){
        if(mHeavyCodesMap.get(caller)!=null&&mHeavyCodesMap.get(caller).size()>0){
            mHeavyCodesMap.get(caller).remove(0);
            if(mHeavyCodesMap.get(caller).size()==0){
                mHeavyCodesMap.remove(caller);
            }
            checkHeavyCodes();
        } else {
            GeneralInfo.getInstance().sendWarning(new Exception("Heavy codes do not have class list!"), true);
        }
    }

    /**
     * mCodeStarted is cleared before the deferred animators start, since start() applies stored
     * values only while it is false. Each is registered first, so it cancels an earlier animator
     * of the same view and caller; order holds within a caller, while callers follow HashMap
     * iteration order.
     */
    private static void checkHeavyCodes(){
        if(mHeavyCodesMap.size()==0){
            mCodeStarted=false;
            if(mHandler!=null&&mHeavyTaskChecker!=null){
                mHandler.removeCallbacks(mHeavyTaskChecker);
                mHeavyTaskChecker=null;
            }
            for(Map.Entry<Object,ArrayList<AnimationParamsHolder>> tmpEntry:mAfterHeavyCodeOrder.entrySet()){
                ArrayList<AnimationParamsHolder> tmpArray=tmpEntry.getValue();
                for(AnimationParamsHolder tmpAnimationObject:tmpArray){
                    addAnimationToMap(tmpAnimationObject);
                    tmpAnimationObject.mSmartAnimator.start();
                }
            }
            mAfterHeavyCodeOrder.clear();
        }
    }

    /**
     * One unit of deferred work: the code, the source it is counted under, and an optional view
     * whose queue decides when its heavy period ends.
     */
    private static class HeavyCode {
        public Runnable mCode;
        public View mPostObject;
        public Object mHeavyCodeSource;

        public HeavyCode(Runnable code,Object heavyCodeSource,View postObject) {
            mCode = code;
            mPostObject = postObject;
            mHeavyCodeSource=heavyCodeSource;
        }
    }

    /**
     * Per-caller registry of the views being animated and the animator running each.
     */
    private static class AnimatorObject {
        public Map<View,SmartAnimator> mAnimators=new HashMap<View, SmartAnimator>();
    }

    private static class AnimationParamsHolder {
        public View mViewToAnimate;
        public Object mCaller;
        public SmartAnimator mSmartAnimator;

        public AnimationParamsHolder(View viewToAnimate,Object caller,SmartAnimator smartAnimator) {
            mViewToAnimate = viewToAnimate;
            mCaller=caller;
            mSmartAnimator=smartAnimator;
        }
    }

    /**
     * Buffers property values in nullable fields, null meaning unset. Each setter stores its value
     * and calls start; outside heavy code start moves every set value to the ViewPropertyAnimator
     * and resets it, which makes the framework run the animation, while during heavy code values
     * wait, the latest of each winning, until checkHeavyCodes calls start.
     */
    public static class SmartAnimator {
        private TimeInterpolator mSetInterpolator;
        public View mViewToAnimate = null;
        /**
         * Fetched lazily from view.animate(), which hands back one instance per view, so listener
         * changes and cancels here also reach any other SmartAnimator of the same view.
         */
        private ViewPropertyAnimator mAnimator=null;
        Float mX=null;
        Float mY=null;
        Float mAlpha=null;
        Integer mAnimSpeed=null;
        Float mScaleX=null;
        Float mScaleY=null;
        Integer mRotationXBy=null;
        Animator.AnimatorListener mListener=null;

        public SmartAnimator(View viewToAnimate) {
            mViewToAnimate = viewToAnimate;
        }

        public void start(){
            if(!mCodeStarted){
                if(mAnimator==null){
                    mAnimator=mViewToAnimate.animate();
                }
                if(mX!=null){
                    mAnimator.x(mX);
                    mX=null;
                }
                if(mY!=null){
                    mAnimator.y(mY);
                    mY=null;
                }
                if(mAlpha!=null){
                    mAnimator.alpha(mAlpha);
                    mAlpha=null;
                }
                if(mAnimSpeed!=null){
                    mAnimator.setDuration(mAnimSpeed);
                    mAnimSpeed=null;
                }
                if(mScaleX!=null){
                    mAnimator.scaleX(mScaleX);
                    mScaleX=null;
                }
                if(mScaleY!=null){
                    mAnimator.scaleY(mScaleY);
                    mScaleY=null;
                }
                if(mRotationXBy!=null){
                    mAnimator.rotationXBy(mRotationXBy);
                    mRotationXBy=null;
                }
                if(mListener!=null){
                    mAnimator.setListener(mListener);
                    mListener=null;
                }
                if(mSetInterpolator!=null){
                    mAnimator.setInterpolator(mSetInterpolator);
                    mSetInterpolator=null;
                }
            }
        }

        public SmartAnimator x(float x){
            mX=x;
            start();
            return this;
        }

        public SmartAnimator y(float y){
            mY=y;
            start();
            return this;
        }

        public SmartAnimator alpha(float alpha){
            mAlpha=alpha;
            start();
            return this;
        }

        public SmartAnimator setDuration(int animSpeed){
            mAnimSpeed=animSpeed;
            start();
            return this;
        }

        public SmartAnimator scaleX(float scaleX){
            mScaleX=scaleX;
            start();
            return this;
        }

        public SmartAnimator scaleY(float scaleY){
            mScaleY=scaleY;
            start();
            return this;
        }

        public SmartAnimator rotationXBy(int rotation){
            mRotationXBy=rotation;
            start();
            return this;
        }

        /**
         * Private, so only animate decides the end handling that keeps the registry in step.
         */
        private SmartAnimator setListener(Animator.AnimatorListener listener){
            mListener=listener;
            start();
            return this;
        }

        /**
         * Acts on the ViewPropertyAnimator at once, bypassing the buffered values and the heavy
         * code check; does nothing if start never fetched one.
         */
        private SmartAnimator clearListenerImmediately(){
            if(mAnimator!=null)
                mAnimator.setListener(null);
            return this;
        }

        public SmartAnimator setInterpolator(TimeInterpolator interpolator){
            mSetInterpolator=interpolator;
            start();
            return this;
        }

        /**
         * Before start has fetched the ViewPropertyAnimator nothing is cancelled and buffered
         * values stay. Otherwise the listener is removed first, so this cancel does not run the
         * end handling set in animate.
         */
        public void cancel(){
            if(mAnimator!=null){
                clearListenerImmediately();
                mAnimator.cancel();
            }
        }
    }
}
