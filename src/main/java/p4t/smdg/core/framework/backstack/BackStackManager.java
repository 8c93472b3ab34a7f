/*
 * Keeps a static last-in-first-out stack of back-button handlers, each tagged with the class that
 * registered it. setBackAction pushes a handler, clearBackAction drops every handler registered by
 * one class, and doBackAction pops the newest handler, runs it and then destroys it. When the
 * stack is empty, doBackAction sends the UI task to the background instead. The list is created on
 * the first push and shared by all callers. Nothing happens on back unless
 * LoadingManager.zalipuhaUberiMenya() returns true.
 */
package p4t.smdg.core.framework.backstack;

import java.util.ArrayList;
import java.util.List;

import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.modules.preintro.LoadingManager;

public class BackStackManager {

    private static List<BackStackItem> mBackStack = null;

    private static class BackStackItem implements IDestructible{

        public Class mWhoCalls = null;
        public IListener mListener = null;
        private boolean mIsDead = false;

        public BackStackItem(Class whoCalls, IListener listener) {
            mWhoCalls = whoCalls;
            mListener = listener;
        }

        @Override
        public void stopAndDestruct() {
            // The mIsDead flag makes a second call do nothing.
            if (!mIsDead) {
                mIsDead = true;

                mWhoCalls = null;
                mListener = null;
            }
        }
    }

    public static void setBackAction(Class whoCalls, IListener listener) {
        BackStackItem tmpBackItem = new BackStackItem(whoCalls, listener);

        if (mBackStack == null) {
            mBackStack = new ArrayList<BackStackItem>();
        }

        // Inserting at index 0 keeps the newest handler at the front, so doBackAction's remove(0)
        // pops it first.
        mBackStack.add(0, tmpBackItem);
    }

    public static synchronized void clearBackAction(Class whoCalls) {
        if (mBackStack != null && mBackStack.size() > 0) {
            // Survivors are copied into a new list rather than removed inside the for-each loop,
            // which would throw ConcurrentModificationException.
            List<BackStackItem> tmpList = new ArrayList<BackStackItem>();
            for (BackStackItem tmpBackStackItem : mBackStack) {
                if (!tmpBackStackItem.mWhoCalls.equals(whoCalls)) {
                    tmpList.add(tmpBackStackItem);
                }
            }

            mBackStack.clear();
            mBackStack = tmpList;
        }
    }

    public static synchronized void doBackAction() {
        if (LoadingManager.zalipuhaUberiMenya()) {
            if (mBackStack != null && mBackStack.size() > 0) {
                BackStackItem tmpBackStackItem = mBackStack.remove(0);
                // The listener runs before stopAndDestruct, because stopAndDestruct sets mListener
                // to null.
                tmpBackStackItem.mListener.onCall();
                tmpBackStackItem.stopAndDestruct();
            }
            else {
                UI.getUIContext().moveTaskToBack(false);
            }
        }
    }

}
