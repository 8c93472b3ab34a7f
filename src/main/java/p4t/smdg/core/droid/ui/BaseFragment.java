/*
 * A support-library fragment that inflates the layout resource given to its constructor and
 * reports two lifecycle moments through its own event dispatcher: ON_VIEW_CREATED, with the
 * inflated view as the only argument, and ON_ACTIVITY_CREATED, with no arguments. Listeners must
 * be registered with addEvent before the fragment reaches those callbacks, or they miss the
 * events. stopAndDestruct marks the fragment dead: later event calls do nothing, onCreateView
 * returns no view, and the dispatcher is released.
 */
package p4t.smdg.core.droid.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.framework.helpers.IDestructible;

/**
 * The layout ID is passed through a constructor argument rather than a no-argument constructor, so
 * the lint check on fragment constructors is suppressed here and on the constructor.
 */
@SuppressLint("ValidFragment")
public class BaseFragment extends Fragment implements IDestructible {

    public static final String ON_VIEW_CREATED = "ON_VIEW_CREATED";
    public static final String ON_ACTIVITY_CREATED = "ON_ACTIVITY_CREATED";

    /**
     * Layout resource inflated in onCreateView; it is reset to 0 by stopAndDestruct.
     */
    public int fragmentXMLID = 0;
    public EventDispatcher mEventDispatcher = null;

    /**
     * Once true, every method below returns early, so no event reaches the released dispatcher.
     */
    protected boolean mIsDead = false;

    @SuppressLint("ValidFragment")
    public BaseFragment(int resID) {

        if (mIsDead)
            return;

        fragmentXMLID = resID;
        mEventDispatcher = new EventDispatcher();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void addEvent(String eventID, IEventsListener callListener) {

        if (mIsDead)
            return;

        mEventDispatcher.addEvent(eventID, callListener);
    }

    public void removeEvent(String eventID) {

        if (mIsDead)
            return;

        mEventDispatcher.removeEvent(eventID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        return mIsDead ? null : inflater.inflate(fragmentXMLID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mIsDead)
            return;

        // The view is passed as the first vararg; ObjectUI's listener reads it as obj[0].
        mEventDispatcher.dispatchEvent(BaseFragment.ON_VIEW_CREATED, view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mIsDead)
            return;

        mEventDispatcher.dispatchEvent(BaseFragment.ON_ACTIVITY_CREATED);
    }

    @Override
    public void stopAndDestruct() {

        // The flag is set before teardown, so lifecycle callbacks arriving during or after it
        // return early.
        mIsDead = true;

        if (mEventDispatcher != null) {
            mEventDispatcher.stopAndDestruct();
            mEventDispatcher = null;
        }

        fragmentXMLID = 0;
        System.gc();
    }
}
