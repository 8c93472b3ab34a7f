/*
 * Renders the contacts list rows from MessagesListItem objects, picking a layout by each item's
 * mType. Contact rows are built once per recycled view and cached in a ViewHolder, which also
 * remembers the last bound user id and message count so an unchanged row skips rebinding. A
 * loading row at the end of the list dispatches NEED_LOAD_NEXT the first time it is drawn, which
 * MessagesListUI forwards to request more data. Clicks on a contact's avatar or row are passed
 * back to the owning MessagesListUI. After stopAndDestruct, getView returns empty views and click
 * handlers do nothing.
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

import p4t.smdg.R;
import p4t.smdg.core.droid.events.EventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.utils.Strings;

public class MessagesAdapter extends ArrayAdapter<MessagesListItem> implements IDestructible
{
    public static final String NEED_LOAD_NEXT = "NEED_LOAD_NEXT";

    private MessagesListUI mMessagesListUI = null;
    private EventDispatcher mEventDispatcher = new EventDispatcher();
    private boolean mIsDead = false;

    public MessagesAdapter(MessagesListUI messagesListUI, List<MessagesListItem> data)
    {
        // The data is copied into a new list, so the adapter's own clear and addAll do not change
        // the caller's list; the ids given to the superclass are never used for inflation because
        // getView is overridden.
        super(GeneralInfo.getInstance().getAppContext(), android.R.id.text1, android.R.id.text1, new ArrayList<MessagesListItem>(data));
        mMessagesListUI = messagesListUI;
    }

    /**
     * Listener changes are ignored after teardown, when the dispatcher has been destroyed and set
     * to null.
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
        // After teardown a blank View is returned instead of touching the released owner and
        // dispatcher.
        if(mIsDead)
        {
            return new View(this.getContext());
        }
        else
        {
            final MessagesListItem tmpMessagesListItem = this.getItem(position);

            switch(tmpMessagesListItem.mType)
            {
                case CONTACT:
                    ViewHolder tmpHolder = null; 
                    
                    // A recycled view is reused only if it carries a ViewHolder; views from the
                    // loading, no-contacts or blank rows carry another tag or none, so a fresh
                    // contact layout is inflated.
                    if (convertView == null || !(convertView.getTag() instanceof ViewHolder))
                    {
                        tmpHolder = new ViewHolder();
                        convertView = UI.getLayoutInflater().inflate(R.layout.m_messages_list_item, null);
                        
                        tmpHolder.rlMessagesItem = (RelativeLayout) convertView.findViewById(R.id.rlMessagesItem);
                        tmpHolder.open = (TextView) convertView.findViewById(R.id.btnMessages);
                        SMFonts.setOtradaTo(tmpHolder.open);
                        // The counter view is disabled so taps fall through to the row layout's
                        // click listener.
                        tmpHolder.open.setEnabled(false);

                        tmpHolder.name = (TextView) convertView.findViewById(R.id.txtUserName);
                        tmpHolder.city = (TextView) convertView.findViewById(R.id.txtUserCity);
                        tmpHolder.avatar = (ImageView) convertView.findViewById(R.id.ivAva);

                        convertView.setTag(tmpHolder);
                    }
                    else
                    {
                        tmpHolder = (ViewHolder) convertView.getTag();
                    }
                    
                    // Listeners, name, city and avatar are rebound only when the view now shows a
                    // different user; a recycled view showing the same contact again keeps its
                    // listeners and loaded avatar. A new holder has a null userID, so its first
                    // bind always runs.
                    if(tmpHolder.userID == null || !tmpMessagesListItem.mUserInfo.mUserID.equals(tmpHolder.userID))
                    {
                        tmpHolder.userID = tmpMessagesListItem.mUserInfo.mUserID;
                        
                        // The listeners capture this row's item, and are replaced whenever the
                        // user changes, so a click always reports the user currently shown.
                        tmpHolder.avatar.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if(!mIsDead)
                                {
                                    mMessagesListUI.onAvatarClick(tmpMessagesListItem.mUserInfo.mUserID);
                                }
                            }
                        });
                        
                        tmpHolder.rlMessagesItem.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if(!mIsDead)
                                {
                                    mMessagesListUI.onShowChatClick(tmpMessagesListItem.mUserInfo.mUserID);
                                }
                            }
                        });

                        tmpHolder.name.setText(tmpMessagesListItem.mUserInfo.mUserName);
                        
                        if(Strings.notNullOrZeroLen(tmpMessagesListItem.mUserInfo.mCity_name))
                        {
                            tmpHolder.city.setText(tmpMessagesListItem.mUserInfo.mCity_name);
                        }
                        else
                        {
                            // An empty string is set explicitly so a recycled view does not keep
                            // the previous contact's city.
                            tmpHolder.city.setText("");
                        }
                    
                        // The launcher icon is shown as a placeholder while NextPhotoManager loads
                        // the medium photo into the same view.
                        tmpHolder.avatar.setImageResource(R.drawable.ic_launcher);
                        NextPhotoManager.getInstance().showImageForList(tmpHolder.avatar, tmpMessagesListItem.mUserInfo.mPhoto_url_medium, true);
                    }
                    
                    // A new holder starts with messagesCount -1, so the first bind always runs;
                    // for example a count of 0 differs from -1 and hides the counter, while 5
                    // shows the text "5".
                    if(tmpHolder.messagesCount != tmpMessagesListItem.mMessagesCount)
                    {
                        tmpHolder.messagesCount = tmpMessagesListItem.mMessagesCount;
                        
                        if(tmpMessagesListItem.mMessagesCount > 0)
                        {
                            tmpHolder.open.setVisibility(View.VISIBLE);
                            tmpHolder.open.setText(Integer.toString(tmpMessagesListItem.mMessagesCount));
                        }
                        else
                        {
                            // INVISIBLE rather than GONE keeps the counter's space, so row layout
                            // does not shift as counts change.
                            tmpHolder.open.setVisibility(View.INVISIBLE);
                        }
                    }
                break;
                case LOADING_AT_LIST_END:
                    if (convertView == null || !(convertView.getTag() instanceof ViewHolderLoading))
                    {
                        ViewHolderLoading tmpHolderLoading = new ViewHolderLoading();
                        convertView = UI.getLayoutInflater().inflate(R.layout.m_messages_list_loading_item, null);
                        convertView.setTag(tmpHolderLoading);
                    }
                    
                    // mFirstShow is cleared below after the first draw, so each loading item
                    // requests the next page once, even if the list redraws it later.
                    if(tmpMessagesListItem.mFirstShow)
                    {
                        mEventDispatcher.dispatchEvent(NEED_LOAD_NEXT);
                    }
                break;
                case NO_CONTACTS:
                    // These rows always inflate a new layout and set no tag, so their views are
                    // never reused as contact rows.
                    convertView = UI.getLayoutInflater().inflate(R.layout.m_messages_list_no_contacts_item, null);
                break;
                case LOADING_BLANK:
                    convertView = UI.getLayoutInflater().inflate(R.layout.m_messages_list_loading_item2, null);
                break;
            }

            // Cleared for every row type, not only the loading row.
            tmpMessagesListItem.mFirstShow = false;
            return convertView;
        }
    }

    /**
     * Empty class used only as a tag that marks a view as a loading row, so the instanceof check
     * can reuse it.
     */
    static class ViewHolderLoading
    {

    }

    /**
     * Cached child views plus the last bound userID and messagesCount that getView compares
     * against to skip work; -1 means no count bound yet.
     */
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
            messagesCount = -1;
        }
    }

    @Override
    public void stopAndDestruct()
    {
        if(!mIsDead)
        {
            mIsDead = true;
        
            // Removes all items before the owner and dispatcher are released.
            this.clear();
            mMessagesListUI = null;
            if(mEventDispatcher != null)
            {
                mEventDispatcher.stopAndDestruct();
                mEventDispatcher = null;
            }
        }
    }
}
