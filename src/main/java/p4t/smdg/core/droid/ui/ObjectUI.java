/*
 * Base for a screen piece that owns a BaseFragment built from a layout resource and re-exposes the
 * fragment's lifecycle as its own events. When the fragment reports ON_VIEW_CREATED, the view is
 * kept as mMainView, and ON_MAIN_VIEW_INIT is dispatched later through the view's message queue.
 * ON_ACTIVITY_CREATED is forwarded as ON_ADDED_TO_STAGE. The context is taken from UI.getUIContext
 * at construction, so UI.init must run first. Nested ObjectUIs are attached through this
 * fragment's child fragment manager. After stopAndDestruct, every public method except the getters
 * returns without effect.
 */
package p4t.smdg.core.droid.ui;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.framework.helpers.IDestructible;

public abstract class ObjectUI implements IDestructible {

    /**
     * Owned by this object; stopAndDestruct destroys it and clears the reference.
     */
    protected BaseFragment mFragment = null;
    protected FragmentActivity mContext = null;

    public boolean mIsDead = false;

    /**
     * Null until the fragment's view is created, so getView returns null before ON_VIEW_CREATED
     * and after stopAndDestruct.
     */
    protected View mMainView = null;

    /**
     * Kept in a field so stopAndDestruct can cancel it with removeCallbacks if it has not run yet.
     */
    private Runnable mInitRunnable = null;

    protected EventDispatcher mEventDispatcher = null;

    protected static String ON_ADDED_TO_STAGE = "ON_ADDED_TO_STAGE";
    protected static String ON_MAIN_VIEW_INIT = "ON_MAIN_VIEW_INIT";

    public ObjectUI(int resID) {

        if (mIsDead)
            return;

        mEventDispatcher = new EventDispatcher();

        // Captured once; if UI.init has not been called yet, this stays null and runOnUI would
        // fail.
        mContext = UI.getUIContext();

        mFragment = new BaseFragment(resID);

        mFragment.addEvent(BaseFragment.ON_VIEW_CREATED, new IEventsListener() {
            @Override
            public void invoke(final Object... obj) {

                if (mIsDead)
                    return;

                // obj[0] is the inflated view that BaseFragment.onViewCreated passes as its only
                // argument.
                mMainView = (View) obj[0];

                mInitRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if (mIsDead)
                            return;

                        dispatchEvent(ObjectUI.ON_MAIN_VIEW_INIT);
                    }
                };
                // Posting queues the dispatch on the UI thread instead of calling it inline, so
                // ON_MAIN_VIEW_INIT listeners run after onViewCreated has returned and after
                // mMainView is set.
                mMainView.post(mInitRunnable);
            }
        });

        mFragment.addEvent(BaseFragment.ON_ACTIVITY_CREATED, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {

                if (mIsDead)
                    return;

                // This goes to the dispatcher directly rather than through dispatchEvent; the
                // mIsDead check just above gives the same guard.
                mEventDispatcher.dispatchEvent(ObjectUI.ON_ADDED_TO_STAGE);
            }
        });
    }

    public BaseFragment getFragment() {
        return mFragment;
    }

    public void addEvent(String eventID, IEventsListener callListener) {

        if (mIsDead)
            return;

        mEventDispatcher.addEvent(eventID, callListener);
    }

    /**
     * args reach the dispatcher as an array, so listeners read them by index, as the
     * ON_VIEW_CREATED handler does with obj[0].
     */
    public void dispatchEvent(String eventID, Object... args) {

        if (mIsDead)
            return;

        mEventDispatcher.dispatchEvent(eventID, args);
    }

    public void removeEvent(String eventID, IEventsListener callListener) {

        if (mIsDead)
            return;

        mEventDispatcher.removeEvent(eventID, callListener);
    }

    public void removeEvent(String eventID) {

        if (mIsDead)
            return;

        mEventDispatcher.removeEvent(eventID);
    }

    public void proxyEvent(String eventID, EventDispatcher dispatcher) {

        if (mIsDead)
            return;

        mEventDispatcher.proxyEvent(eventID, dispatcher);
    }

    public void addNestedObjectUI(ObjectUI objUI) {

        if (mIsDead)
            return;

        // The target container is this fragment's own getId, which is the ID of the container it
        // was added into. Use the flID overload to name a container inside this fragment's view.
        FragmentTransaction ft = getFragment().getChildFragmentManager().beginTransaction();
        ft.add(getFragment().getId(), objUI.getFragment());
        // Each nested change gets an unnamed back-stack entry. commitAllowingStateLoss lets the
        // commit go through after the activity has saved its state, at the cost of the change
        // being absent from saved state.
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    public void addNestedObjectUI(int flID, ObjectUI objUI) {

        if (mIsDead)
            return;

        FragmentManager tmpFragmentManager = getFragment().getChildFragmentManager();

        FragmentTransaction tmpTransaction = tmpFragmentManager.beginTransaction();
        tmpTransaction.add(flID, objUI.getFragment());
        tmpTransaction.addToBackStack(null);
        tmpTransaction.commitAllowingStateLoss();
    }

    public void removeNestedObjectUI(ObjectUI objUI) {

        if (mIsDead)
            return;

        FragmentManager tmpFragmentManager = getFragment().getChildFragmentManager();

        FragmentTransaction tmpTransaction = tmpFragmentManager.beginTransaction();
        tmpTransaction.remove(objUI.getFragment());
        tmpTransaction.addToBackStack(null);
        tmpTransaction.commitAllowingStateLoss();
    }

    public void replaceElementInObjectUI(int flID, ObjectUI objUI) {

        if (mIsDead)
            return;

        FragmentManager tmpFragmentManager = getFragment().getChildFragmentManager();

        FragmentTransaction tmpTransaction = tmpFragmentManager.beginTransaction();
        // replace removes whatever fragments are currently in flID before adding the new one.
        tmpTransaction.replace(flID, objUI.getFragment());
        tmpTransaction.addToBackStack(null);
        tmpTransaction.commitAllowingStateLoss();
    }

    public View getView() {
        return mMainView;
    }

    public void runOnUI(Runnable runnable) {

        if (mIsDead)
            return;

        // runOnUiThread runs the runnable at once when called on the UI thread; otherwise it posts
        // it there.
        mContext.runOnUiThread(runnable);
    }

    @Override
    public void stopAndDestruct() {

        // The flag is set first, so a pending init runnable or a late fragment callback sees the
        // object as dead.
        mIsDead = true;

        if (mEventDispatcher != null) {
            mEventDispatcher.stopAndDestruct();
            mEventDispatcher = null;
        }

        if (mMainView != null) {
            mMainView.clearAnimation();
            mMainView.destroyDrawingCache();
            mMainView.setOnTouchListener(null);
            mMainView.setOnClickListener(null);
            // This cancels ON_MAIN_VIEW_INIT if the view was created but the posted runnable has
            // not run yet.
            mMainView.removeCallbacks(mInitRunnable);
            mInitRunnable = null;
            mMainView.setOnDragListener(null);
            mMainView.setOnFocusChangeListener(null);
            mMainView.setOnHoverListener(null);
            mMainView.setOnKeyListener(null);
            mMainView.setOnGenericMotionListener(null);
            mMainView.setOnSystemUiVisibilityChangeListener(null);
            mMainView.removeOnAttachStateChangeListener(null);
            mMainView.removeOnLayoutChangeListener(null);

            mMainView = null;
        }

        if (mFragment != null) {
            // Destroying the fragment also releases its dispatcher, so its two lifecycle listeners
            // registered in the constructor stop firing.
            mFragment.stopAndDestruct();
            mFragment = null;
        }

        mContext = null;
    }
}
