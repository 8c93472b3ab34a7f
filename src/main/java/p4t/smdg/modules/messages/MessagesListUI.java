/*
 * Messages screen: once it reaches the stage it registers a back action that returns to the game
 * view, wires the start-game button, the support plank and the list view, then dispatches
 * UI_ADDED. setData creates the MessagesAdapter on its first call and afterwards replaces the
 * adapter's items in place, keeping the scroll position when rows were inserted at the top. The
 * adapter's NEED_LOAD_NEXT and its avatar and row clicks are re-dispatched as this screen's own
 * events for its owner to handle. setData relies on init having set mListView, so the stage event
 * must come first.
 */
package p4t.smdg.modules.messages;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.modules.communicator.chat.ChatManager;
import p4t.smdg.modules.user_space.UserSpaceManager;

public class MessagesListUI extends ObjectUI implements IDestructible
{
    public static final String UI_ADDED = "UI_ADDED";
    public static final String SHOW_PROFILE_CLICK = "SHOW_PROFILE_CLICK";
    public static final String SHOW_CHAT_CLICK = "SHOW_CHAT_CLICK";

    private RelativeLayout mStartButton = null;
    public ListView mListView = null;
    public View mSupportView = null;

    private View mSupportIconRight = null;
    private View mSupportIconCounter = null;
    private TextView mTxtSupportCounter = null;

    private MessagesAdapter mMessagesAdapter = null;

    public MessagesListUI()
    {
        super(R.layout.m_messages_list);

        // This listener stays registered, so each ON_ADDED_TO_STAGE registers the back action
        // again and reruns init.
        this.addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {

            @Override
            public void invoke(Object... obj)
            {
                if(!mIsDead)
                {
                    // Pressing back from this screen shows the game view; the action is removed in
                    // stopAndDestruct.
                    BackStackManager.setBackAction(MessagesListUI.class, new IListener()
                    {
                        @Override
                        public void onCall(Object... obj)
                        {
                            if(!mIsDead)
                            {
                                UserSpaceManager.getManager().showGameView();
                            }
                        }
                    });

                    MessagesListUI.this.onAddedToStage();
                }
            }
        });
    }

    /**
     * Called by MessagesAdapter when a contact row is clicked, with that contact's user id.
     */
    protected void onShowChatClick(String userId)
    {
        if(!mIsDead)
        {
            dispatchEvent(SHOW_CHAT_CLICK, userId);
        }
    }

    protected void onAvatarClick(String userId)
    {
        if(!mIsDead)
        {
            dispatchEvent(SHOW_PROFILE_CLICK, userId);
        }
    }

    private void onAddedToStage()
    {
        if(!mIsDead)
        {
            init();
            dispatchEvent(UI_ADDED);
        }
    }

    private void init()
    {
        if(!mIsDead)
        {
            mStartButton = (RelativeLayout) mMainView.findViewById(R.id.rlStartGameButton);
            // The event fires on ACTION_DOWN and the listener returns false, so the touch is not
            // consumed and the button still gets its normal press handling.
            mStartButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if(!mIsDead)
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            dispatchEvent("START_GAME_CLICKED");
                        }
                    }

                    return false;
                }
            });

            SMFonts.setOtradaTo((View) mMainView.findViewById(R.id.txtStartGame));

            mListView = (ListView) mMainView.findViewById(R.id.lvMessages);

            mSupportView = mMainView.findViewById(R.id.rlSupportPlank);
            mSupportView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if(!mIsDead && event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // Opens the chat with the support account chosen by the current user's
                        // gender, passing this class as the screen the chat was opened from.
                        ChatManager.showChat(SupportHelper.getSupportUserId(), MessagesListUI.class);
                    }
                    
                    return false;
                }
            });
            
            mSupportIconRight = mSupportView.findViewById(R.id.ivSupportIconRight);
            mSupportIconCounter = mSupportView.findViewById(R.id.ivSupportIconCounter);
            mTxtSupportCounter = (TextView) mSupportView.findViewById(R.id.txtSupportCounter);
            // The counter text starts hidden until changeSupportMsgCounter receives a positive
            // count.
            mTxtSupportCounter.setVisibility(View.INVISIBLE);
        }
    }


    protected void changeSupportMsgCounter(int countNewMsg)
    {
        if(!mIsDead)
        {
            // A positive count swaps the arrow icon for the counter badge, capped at "9+": 3 shows
            // "3", 9 and 12 both show "9+"; zero or a negative count restores the arrow and hides
            // the badge.
            if(countNewMsg > 0)
            {
                mSupportIconRight.setVisibility(View.INVISIBLE);
                mSupportIconCounter.setVisibility(View.VISIBLE);
                mTxtSupportCounter.setVisibility(View.VISIBLE);
                mTxtSupportCounter.setText(countNewMsg < 9 ? Integer.toString(countNewMsg) : "9+");
            }
            else
            {
                mSupportIconRight.setVisibility(View.VISIBLE);
                mSupportIconCounter.setVisibility(View.INVISIBLE);
                mTxtSupportCounter.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Delegates with addedToTop 0, so the scroll position is not adjusted.
     */
    public void setData(ArrayList<MessagesListItem>  messagesList)
    {
        if(!mIsDead)
        {
            setData(messagesList, 0);
        }
    }

    public void setData(ArrayList<MessagesListItem>  messagesList, int addedToTop)
    {
        if(!mIsDead)
        {
            // The first call creates the adapter from the list and attaches it, ignoring
            // addedToTop; later calls reuse the same adapter.
            if (mMessagesAdapter == null)
            {
                mMessagesAdapter = new MessagesAdapter(this, messagesList);
                mMessagesAdapter.addEvent(MessagesAdapter.NEED_LOAD_NEXT, new IEventsListener()
                {
                    @Override
                    public void invoke(Object... obj)
                    {
                        if(!mIsDead)
                        {
                            dispatchEvent("NEED_LOAD_NEXT");
                        }
                    }
                });

                mListView.setAdapter(mMessagesAdapter);
            }
            else
            {
                int tmpIndex = -1;
                int tmpTop = 0;

                boolean tmpNeedSmoothScroll = false;

                if (addedToTop > 0)
                {
                    // Rows inserted above shift the visible rows down, so the target index is
                    // moved by the same amount and the top child's pixel offset is kept; for
                    // example first visible 4 with 10 new rows gives index 14, so the content
                    // stays still on screen.
                    tmpIndex = mListView.getFirstVisiblePosition() + addedToTop;
                    View tmpView = mListView.getChildAt(0);
                    tmpTop = (tmpView == null) ? 0 : tmpView.getTop();
                    // If the list sat exactly at the top, it is later scrolled smoothly back to
                    // position 0 over 2000 ms so the new rows slide into view.
                    tmpNeedSmoothScroll = (mListView.getFirstVisiblePosition() == 0 && tmpTop == 0);
                }

                // Auto-notify is off so clear and addAll do not each refresh the list; the single
                // notifyDataSetChanged afterwards shows the new items at once and turns
                // auto-notify back on.
                mMessagesAdapter.setNotifyOnChange(false);
                mMessagesAdapter.clear();
                mMessagesAdapter.addAll(messagesList);
                mMessagesAdapter.notifyDataSetChanged();

                // tmpIndex stays -1 unless addedToTop was positive, so plain replacements keep the
                // list where it is.
                if(tmpIndex > -1)
                {
                    mListView.setSelectionFromTop(tmpIndex, tmpTop);
                    if(tmpNeedSmoothScroll)
                    {
                        mListView.smoothScrollToPositionFromTop(0, 0, 2000);
                    }
                }

            }
        }
    }

    @Override
    public void stopAndDestruct()
    {

        if(!mIsDead)
        {
            mIsDead = true;
            // The flag and back action are handled first so no callback or back press reaches the
            // released views.
            BackStackManager.clearBackAction(MessagesListUI.class);

            mSupportIconRight = null;
            mSupportIconCounter = null;
            mTxtSupportCounter = null;

            if(mSupportView != null)
            {
                mSupportView.setOnTouchListener(null);
                mSupportView = null;
            }

            if(mStartButton != null)
            {
                if(mStartButton.getDrawingCache() != null)
                {
                    // The cached drawing bitmap is recycled before the cache itself is destroyed.
                    mStartButton.getDrawingCache().recycle();
                }
                mStartButton.destroyDrawingCache();
                mStartButton.setOnTouchListener(null);
                mStartButton = null;
            }

            if(mListView != null)
            {
                mListView.clearDisappearingChildren();

                mListView = null;
            }

            if(mMessagesAdapter != null)
            {
                // Destroying the adapter clears its items and makes any later getView from the
                // list return blank views.
                mMessagesAdapter.stopAndDestruct();
                mMessagesAdapter = null;
            }

            super.stopAndDestruct();
        }
    }
}
