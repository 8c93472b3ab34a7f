/*
 * Android view for the chat screen. It inflates the chat layout and, once added to stage, sets up
 * the avatar, input field, send button, message list and partner info bar, then dispatches
 * UI_ADDED so the model can load data. Send presses go out as ON_SEND_CLICKED. The model calls its
 * public methods to read and clear the input, replace the list contents and refresh or focus the
 * list. A global ON_TOUCH_UP listener hides the keyboard when a touch lands outside the input and
 * send button. Most methods check mIsDead and do nothing once stopAndDestruct has set it.
 */
package p4t.smdg.modules.communicator.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.messages.MessageObject;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.utils.lang.TextUtils;
import p4t.smdg.modules.profile.ProfileManager;

public class ChatUI extends ObjectUI implements IDestructible
{
    /**
     * Event names this view dispatches; ChatModel subscribes to both.
     */
    public static final String
        UI_ADDED = "UI_ADDED",
        ON_SEND_CLICKED = "ON_SEND_CLICKED";

    /**
     * Maximum input length in characters, enforced by the TextWatcher in initEditText.
     */
    private static final int MAX_TEXT_LEN = 1000;

    private UserInfo mPartnerUserInfo = null;
    private ImageButton mBtnSend = null;
    private ListView mListView = null;
    private View mUserInfoBar = null;

    /**
     * params[0] is the touched view and params[1] its MotionEvent.
     */
    private IEventsListener mOnTouchEvent = new IEventsListener()
    {
        @Override
        public void invoke(Object... params)
        {
            if (!mIsDead)
            {
                View tmpView = (View) params[0];

                if (tmpView != null)
                {
                    MotionEvent tmpEvent = (MotionEvent) params[1];

                    int[] tmpCoords = new int[2];
                    tmpView.getLocationOnScreen(tmpCoords);

                    // Converts raw screen coordinates into the touched view's parent space:
                    // subtracting the view's screen position gives view-local values, and adding
                    // getLeft/getTop shifts them to the parent. Example: a view with left 20 at
                    // screen x 100, touched at raw x 150, gives 150 + 20 - 100 = 70.
                    float x = tmpEvent.getRawX() + tmpView.getLeft() - tmpCoords[0];
                    float y = tmpEvent.getRawY() + tmpView.getTop() - tmpCoords[1];

                    // The keyboard stays open when the tap is on the send button, so sending does
                    // not dismiss it first.
                    if (checkIsPointOutside(mEditText, x, y) && checkIsPointOutside(mBtnSend, x, y))
                    {
                        hideSoftKeyboard();
                    }
                }
            }
        }
    };

    private ChatAdapter mMessagesAdapter = null;
    private EditText mEditText = null;
    private ImageView mPartnerAva = null;

    public ChatUI(UserInfo partnerUserInfo)
    {
        super(R.layout.m_chat);

        if (!mIsDead)
        {
            mPartnerUserInfo = partnerUserInfo;

            // All view setup waits for ON_ADDED_TO_STAGE; UI_ADDED is then dispatched only after
            // init has run.
            addEvent(ON_ADDED_TO_STAGE, new IEventsListener()
            {
                @Override
                public void invoke(Object... params)
                {
                    if (!mIsDead)
                    {
                        onAddedToStage();
                    }
                }
            });
        }
    }

    private void onAddedToStage ()
    {
        if (!mIsDead)
        {
            init();

            dispatchEvent(UI_ADDED);
        }
    }

    /**
     * Left and top edges count as inside and right as outside, while y equal to bottom counts as
     * inside. Returns false once dead, so the keyboard is never hidden after teardown.
     */
    private boolean checkIsPointOutside (View viewToCheck, float x, float y)
    {
        boolean result = false;

        if (!mIsDead)
        {
            if (x < viewToCheck.getLeft() || x >= viewToCheck.getRight() || y < viewToCheck.getTop() || y > viewToCheck.getBottom())
            {
                result = true;
            }
        }

        return result;
    }

    private void init ()
    {
        if (!mIsDead)
        {
            initAvas();

            initEditText();

            mBtnSend = (ImageButton) mMainView.findViewById(R.id.btnSendMsg);
            mBtnSend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!mIsDead)
                    {
                        dispatchEvent(ON_SEND_CLICKED);
                    }
                }
            });

            mListView = (ListView) mMainView.findViewById(R.id.lvChat);

            TextView tmpUserName = (TextView) mMainView.findViewById(R.id.txtUserCardName);
            tmpUserName.setText(mPartnerUserInfo.mUserName);

            TextView tmpUserAge = (TextView) mMainView.findViewById(R.id.txtUserCardAge);
            // A positive age is shown with the word form that TextUtils.getNumStrDeclension picks
            // from the three entries of R.array.years. Otherwise the field is made INVISIBLE,
            // which keeps its layout space.
            if (mPartnerUserInfo.mAge > 0)
            {
                TypedArray tmpAgesYears = mContext.getResources().obtainTypedArray(R.array.years);
                tmpUserAge.setText(String.valueOf(mPartnerUserInfo.mAge) + TextUtils.getNumStrDeclension(mPartnerUserInfo.mAge, tmpAgesYears.getString(0), tmpAgesYears.getString(1), tmpAgesYears.getString(2)));
                // The TypedArray must be recycled after its strings are read.
                tmpAgesYears.recycle();
            }
            else
            {
                tmpUserAge.setVisibility(View.INVISIBLE);
            }

            // This global registration is removed again in stopAndDestruct.
            GlobalEventDispatcher.getInstance().addEvent("ON_TOUCH_UP", mOnTouchEvent);

            mUserInfoBar = mMainView.findViewById(R.id.userInfoBar);
            mUserInfoBar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!mIsDead)
                    {
                        ProfileManager.showProfile(mPartnerUserInfo.mUserID);
                    }
                }
            });
        }
    }

    /**
     * Posting makes the focus request run after the list's pending layout work.
     */
    public void requestListViewFocus ()
    {
        mListView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!mIsDead)
                {
                    Out._l("sm_cl :: ChatUI :: run lch = " + mListView.getChildCount());

                    Out._l("sm_cl :: ChatUI :: run lc = " + mListView.getCount());

                    mListView.requestFocus();
                }
            }
        });
    }

    public void refreshMessages ()
    {
        if (!mIsDead)
        {
            if (mMessagesAdapter != null)
            {
                mMessagesAdapter.notifyDataSetChanged();

                // Jumps to the last row after redrawing.
                mListView.setSelection(mMessagesAdapter.getCount() - 1);
            }
        }
    }

    public void setData (ArrayList<MessageObject> messagesList)
    {
        if (!mIsDead)
        {
            setData(messagesList, 0);
        }
    }

    public void setData (ArrayList<MessageObject> messagesList, int addedToTop)
    {
        if (!mIsDead)
        {
            // The first call creates the adapter over the given list. Later calls replace its
            // contents, with change notifications turned off so clear and addAll cause one redraw,
            // at the final notifyDataSetChanged.
            if (mMessagesAdapter == null)
            {
                mMessagesAdapter = new ChatAdapter(messagesList, mPartnerUserInfo);
                mListView.setAdapter(mMessagesAdapter);
            }
            else
            {
                mMessagesAdapter.setNotifyOnChange(false);
                mMessagesAdapter.clear();
                mMessagesAdapter.addAll(messagesList);
                // Transcript scrolling is turned off here; smoothScrollToPosition moves the list
                // to the last row instead.
                mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                mMessagesAdapter.notifyDataSetChanged();
                mListView.smoothScrollToPosition(mMessagesAdapter.getCount() - 1);
            }
        }
    }

    private void initEditText ()
    {
        if (!mIsDead)
        {
            mEditText = (EditText) mMainView.findViewById(R.id.etInputMsg);
            mEditText.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch (View v, MotionEvent event)
                {
                    if (!mIsDead)
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            // Touching the input switches the list to always-scroll mode so it
                            // keeps following its end; the next setData turns it off again.
                            // Returning false lets the EditText still handle the touch itself.
                            mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        }
                    }

                    return false;
                }
            });

            mEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (!mIsDead)
                    {
                        // Cuts the text to MAX_TEXT_LEN. setText calls this watcher again, which
                        // then finds nothing left to trim.
                        if (s.length() > MAX_TEXT_LEN)
                        {
                            // setText moves the cursor, so it is put back at the end of the
                            // trimmed text.
                            UI.showPopupByID(R.string.max_chat_text_len);

                            mEditText.setText(s.subSequence(0, MAX_TEXT_LEN));

                            mEditText.setSelection(mEditText.length());
                        }
                    }
                }
            });
        }
    }

    public void clearInputField ()
    {
        if (!mIsDead)
        {
            mEditText.setText("");
        }
    }

    public void hideSoftKeyboard ()
    {
        if (!mIsDead)
        {
            InputMethodManager tmpIMM = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            tmpIMM.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    public String getEnteredText ()
    {
        // Trimmed text, or "" once dead, which sendMessage treats as an empty message.
        return mIsDead ? "" : mEditText.getText().toString().trim();
    }

    private void initAvas ()
    {
        if (!mIsDead)
        {
            mPartnerAva = (ImageView) mMainView.findViewById(R.id.ivPairPhoto1);
            // The small photo URL is loaded with this view's hashCode passed as the first
            // argument.
            UI.loadBitmapToImageView(hashCode(), mPartnerAva, mPartnerUserInfo.mPhoto_url_small);
        }
    }

    /**
     * hideSoftKeyboard checks mIsDead and needs the input field's window token, so it runs before
     * mIsDead is set and before mEditText is cleared.
     */
    @Override
    public void stopAndDestruct ()
    {
        if (!mIsDead)
        {
            if (mEditText != null)
            {
                hideSoftKeyboard();

                mEditText.setOnTouchListener(null);

                mEditText = null;
            }

            mIsDead = true;

            mPartnerAva = null;

            if (mBtnSend != null)
            {
                mBtnSend.setOnClickListener(null);
                mBtnSend = null;
            }

            if (mListView != null)
            {
                mListView.clearDisappearingChildren();
                mListView = null;
            }

            if (mOnTouchEvent != null)
            {
                GlobalEventDispatcher.getInstance().removeEvent("ON_TOUCH_UP", mOnTouchEvent);
                mOnTouchEvent = null;
            }

            if (mUserInfoBar != null)
            {
                mUserInfoBar.setOnClickListener(null);
                mUserInfoBar = null;
            }

            if (mMessagesAdapter != null)
            {
                mMessagesAdapter.stopAndDestruct();
                mMessagesAdapter = null;
            }

            mPartnerUserInfo = null;

            // The base class is torn down last, after this view's listeners and references are
            // released.
            super.stopAndDestruct();
        }
    }
}
