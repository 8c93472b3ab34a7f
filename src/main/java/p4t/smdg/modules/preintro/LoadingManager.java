/*
 * Keeps at most one LoaderUI in a static field and shows it over the main layout. hide fades an
 * initialized loader to transparent over 1000 ms. If the loader has not been added yet, hide waits
 * for its UI_ADDED event instead. In both cases the loader is then torn down and the listener is
 * called. forceHide tears it down at once with no fade.
 */
package p4t.smdg.modules.preintro;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.animation.AnimationGlobal;

public class LoadingManager {

    private static LoaderUI mLoaderUI = null;
    /**
     * The same key object is handed to AnimationGlobal.animate and AnimationGlobal.clearClass.
     */
    private static final Object THIS_OBJECT = new Object();

    public static void show() {
        // Repeated show calls do nothing while a loader exists.
        if (mLoaderUI == null) {
            mLoaderUI = new LoaderUI();
            UI.changeOverMainLayout(mLoaderUI);
        }
    }

    public static boolean zalipuhaUberiMenya() {
        return mLoaderUI == null;
    }

    public static void hide(final IListener listener) {
        if (mLoaderUI != null) {
            if (mLoaderUI.mIsAlreadyInit) {
                mLoaderUI.stopProgress();
                Out._l("sm_lm :: LoadingManager :: hide A");
                AnimationGlobal.animate(mLoaderUI.getView(), THIS_OBJECT, new IListener() {
                    @Override
                    public void onCall(Object... data) {
                        Out._l("sm_lm :: LoadingManager :: hide AA");
                        LoadingManager.stopAndDestruct();
                        if (listener != null) listener.onCall();
                    }
                }).alpha(0).setDuration(1000);
            } else {
                // An uninitialized loader is torn down as soon as it is added, with no fade. The
                // listener is called once teardown is done.
                mLoaderUI.addEvent(LoaderUI.UI_ADDED, new IEventsListener() {
                    @Override
                    public void invoke(Object... obj) {
                        LoadingManager.stopAndDestruct();
                        if (listener != null) listener.onCall();
                    }
                });
            }
        } else {
            // With no loader, the listener is still called, right away.
            if (listener != null)  listener.onCall();
        }
    }

    public static void forceHide() {
        stopAndDestruct();
    }

    private static void stopAndDestruct() {
        // Runs even when no loader is held, before the loader itself is checked.
        AnimationGlobal.clearClass(THIS_OBJECT);
        if (mLoaderUI != null) {
            UI.removeFromOverMainLayout(mLoaderUI);
            mLoaderUI.stopAndDestruct();
            // Clearing the static field lets a later show build a fresh loader.
            mLoaderUI = null;
        }
    }

}
