/*
 * Adapter with the same event registration and teardown as MessagesAdapter, but its getView builds
 * no rows: while alive it returns the view the list passes in unchanged, and after teardown it
 * returns a blank View. Its context comes from UI.getUIContext() instead of the application
 * context, and its stopAndDestruct releases the owner and dispatcher without clearing the items.
 */
package p4t.smdg.modules.messages;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.helpers.IDestructible;

public class MessagesAdapter2 extends ArrayAdapter<MessagesListItem> implements IDestructible
{
    public static final String NEED_LOAD_NEXT = "NEED_LOAD_NEXT";

    private MessagesListUI mMessagesListUI = null;
    private EventDispatcher mEventDispatcher = new EventDispatcher();
    private boolean mIsDead = false;

    public MessagesAdapter2(MessagesListUI messagesListUI, List<MessagesListItem> data)
    {
        // The caller's list is copied, so the caller's list is not changed by the adapter's own
        // list operations.
        super(UI.getUIContext(), android.R.id.text1, android.R.id.text1, new ArrayList<MessagesListItem>(data));
        mMessagesListUI = messagesListUI;
    }

    /**
     * Synchronized, and ignored once mIsDead is set and the dispatcher is gone.
     */
    public synchronized void addEvent(String event, IEventsListener obj)
    {
        if(!mIsDead)
        {
            mEventDispatcher.addEvent(event, obj);
        }
    }

    public synchronized void removeEvent(String event, IEventsListener obj)
    {
        if(!mIsDead)
        {
            mEventDispatcher.removeEvent(event, obj);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(mIsDead)
        {
            return new View(this.getContext());
        }
        else
        {
            // Returns the recycled view as given, with no inflation or binding.
            return convertView;
        }
    }

    static class ViewHolderLoading
    {

    }

    static class ViewHolder
    {
        TextView name;
        TextView city;
        TextView open;
        RelativeLayout rlMessagesItem;
        ImageView avatar;
        String userID;
        int messagesCount;

        public ViewHolder()
        {
            userID = null;
            // -1 marks that no message count has been bound yet.
            messagesCount = -1;
        }
    }

    @Override
    public void stopAndDestruct()
    {
        if(!mIsDead)
        {
            // Setting the flag first makes later getView calls return blank views.
            mIsDead = true;

            mMessagesListUI = null;
            if(mEventDispatcher != null)
            {
                mEventDispatcher.stopAndDestruct();
                mEventDispatcher = null;
            }
        }
    }
}
