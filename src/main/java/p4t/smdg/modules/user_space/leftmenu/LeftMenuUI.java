/*
 * View for the left menu, inflated from R.layout.m_leftmenu. After the ObjectUI base dispatches
 * ON_ADDED_TO_STAGE, init looks up the menu items and attaches click listeners, then
 * LEFT_MENU_UI_ADDED tells the owner the views are ready. Start game, premium, messages and empty
 * item clicks become named events for listeners, while the profile card opens the user's profile
 * directly. setMsgLenValue and setPersonalInfo hand view updates to runOnUI, and stopAndDestruct
 * detaches click listeners and drops view references before the base disposal.
 */
package p4t.smdg.modules.user_space.leftmenu;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.modules.profile.ProfileManager;

public class LeftMenuUI extends ObjectUI
{
    /**
     * Dispatched once init has found the views; owners should wait for it before calling
     * setPersonalInfo, whose mMyPhotoImage is null until then.
     */
    public static final String LEFT_MENU_UI_ADDED    = "LEFT_MENU_UI_ADDED";
    public static final String START_GAME_CLICKED    = "START_GAME_CLICKED";
    public static final String MENU_MESSAGES_CLICKED = "MENU_MESSAGES_CLICKED";
    public static final String MENU_PREMIUM_CLICKED  = "MENU_PREMIUM_CLICKED";
    public static final String MENU_EMPTY_CLICKED    = "MENU_EMPTY_CLICKED";

    /**
     * Item views found in init; they stay null if the view never reached the stage, which is why
     * stopAndDestruct checks each before clearing its listener.
     */
    private RelativeLayout mRlMessages              = null;
    private RelativeLayout mRlStartGameItem         = null;
    RelativeLayout mMyProfile                       = null;
    RelativeLayout mRLPremium                       = null;
    RelativeLayout mRLEmpty                         = null;
    ImageView mMyPhotoImage                         = null;

    //****************************************************************************************
    public LeftMenuUI()
    {
        super(R.layout.m_leftmenu);

        // The stage listener is registered only while alive, and it rechecks mIsDead since
        // disposal may happen before the view is added.
        if (mIsDead == false)
            addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {
                @Override
                public void invoke(Object... obj) {
                    if (mIsDead == false)
                        onAddedToStage();
                }
            });
    }

    //****************************************************************************************
    public void onAddedToStage()
    {
        if (mIsDead == false)
        {
            init();

            // Dispatched only after init, so listeners can rely on the item views being found.
            dispatchEvent(LEFT_MENU_UI_ADDED);
        }
    }

    //****************************************************************************************
    private void init()
    {
        if (mIsDead == false)
        {
            mMyProfile = (RelativeLayout)mMainView.findViewById(R.id.rlUserProfileCard);
            // Unlike the other items, this click dispatches no event and has no mIsDead check; it
            // opens the profile for GeneralInfo's current user ID.
            mMyProfile.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ProfileManager.showProfile(GeneralInfo.getInstance().getUserID());
                }
            });

            mRlStartGameItem = (RelativeLayout)mMainView.findViewById(R.id.rlStartGameItem);
            // The click listeners are field initialisers, which run before the constructor body,
            // so they exist by the time init attaches them.
            mRlStartGameItem.setOnClickListener(mStartGameClick);

            mRLPremium = (RelativeLayout)mMainView.findViewById(R.id.rlCoinsItem);
            mRLPremium.setOnClickListener(mPremiumClick);

            mRlMessages = (RelativeLayout)mMainView.findViewById(R.id.rlMessagesItem);
            mRlMessages.setOnClickListener(mMsgClick);

            mMyPhotoImage = (ImageView)mMainView.findViewById(R.id.ivLeftMenuAva);

            mRLEmpty = (RelativeLayout)mMainView.findViewById(R.id.rlEmptyItem);
            mRLEmpty.setOnClickListener(mEmptyClick);

            SMFonts.setOtradaTo((View) mMainView.findViewById(R.id.txtStartGame));
        }
    }

    //****************************************************************************************
    private View.OnClickListener mStartGameClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each item listener rechecks mIsDead, so a click arriving after disposal dispatches
            // nothing.
            if (mIsDead == false)
                dispatchEvent(START_GAME_CLICKED);
        }
    };

    //****************************************************************************************
    private View.OnClickListener mPremiumClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mIsDead == false)
                dispatchEvent(MENU_PREMIUM_CLICKED);
        }
    };

    //****************************************************************************************
    private View.OnClickListener mMsgClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mIsDead == false)
                dispatchEvent(MENU_MESSAGES_CLICKED);
        }
    };

    //****************************************************************************************
    private View.OnClickListener mEmptyClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mIsDead == false)
                dispatchEvent(MENU_EMPTY_CLICKED);
        }
    };

    //****************************************************************************************
    protected void setMsgLenValue(final String value)
    {
        // The update is handed to runOnUI and may run later; the mIsDead check inside skips it if
        // the view was disposed meanwhile, and the final parameter lets the Runnable capture the
        // value.
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (mIsDead == false)
                    ((TextView)mMainView.findViewById(R.id.txtMessagesCounter)).setText(value);
            }
        });
    }

    //****************************************************************************************
    protected void setPersonalInfo(final String name, final String url, final String city, final int age)
    {
        runOnUI(new Runnable() {
            @Override
            public void run()
            {
                if (mIsDead == false)
                {
                    ((TextView)mMainView.findViewById(R.id.txtUserName)).setText(name);
                    // The photo load receives this object's hashCode along with the image view and
                    // URL.
                    UI.loadBitmapToImageView(LeftMenuUI.this.hashCode(), mMyPhotoImage, url, true);

                    StringBuilder tmpStringBuilder  = new StringBuilder();
                    // Age comes first, then city: age 25 and city "Lyon" give "25, Lyon"; a null
                    // city appends the text "null".
                    tmpStringBuilder.append(age).append(", ").append(city);
                    ((TextView)mMainView.findViewById(R.id.txtUserAgeCity)).setText(tmpStringBuilder.toString());
                    tmpStringBuilder.setLength(0);
                }
            }
        });
    }

    //----------------------- [ IDisposable ] -------------------------------------------------------
    @Override
    public void stopAndDestruct()
    {
        if (mIsDead == false)
        {
            // Set first so the early return stops repeated disposal and queued runnables or clicks
            // see the view as dead.
            mIsDead = true;

            mMyPhotoImage = null;
            if (mMyProfile != null)
            {
                // Clearing each view's listener releases the anonymous listener, which holds a
                // reference to this object.
                mMyProfile.setOnClickListener(null);
                mMyProfile = null;
            }

            if (mRlMessages != null)
            {
                mRlMessages.setOnClickListener(null);
                mRlMessages = null;
            }
            mMsgClick = null;

            if (mRlStartGameItem != null)
            {
                mRlStartGameItem.setOnClickListener(null);
                mRlStartGameItem = null;
            }
            mStartGameClick = null;

            if (mRLPremium != null)
            {
                mRLPremium.setOnClickListener(null);
                mRLPremium = null;
            }
            mPremiumClick = null;

            if (mRLEmpty != null) {
                mRLEmpty.setOnClickListener(null);
                mRLEmpty = null;
            }
            mRLEmpty = null;

            // Base disposal runs after this class has released its view references.
            super.stopAndDestruct();
        }
    }
}
