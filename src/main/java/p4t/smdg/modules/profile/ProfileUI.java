/*
 * Profile card for one user ID, shown over the main layout by ProfileManager. Setup waits for
 * ON_ADDED_TO_STAGE. onAddedToStage binds the views, attaches a gallery adapter to the PhotoPager,
 * loads the user's info asynchronously to fill the card, and wires the pager events. When the ID
 * is not the current user's own, it also sends a "seeYou" views event. The No button and the back
 * action hide the profile through ProfileManager. The Yes button first checks the connection, then
 * shows a heart; 500 ms later it sends a like notification, hides the profile and broadcasts LIKED
 * with the user ID. Every callback checks mIsDead, so responses that arrive after stopAndDestruct
 * are ignored.
 */
package p4t.smdg.modules.profile;

import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.helpers.NotifySender;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.backstack.BackStackManager;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.lang.TextUtils;
import p4t.smdg.modules.game.main_view.popup.PopupEventManager;
import p4t.smdg.modules.game.main_view.popup.PopupType;
import p4t.smdg.modules.messages.SupportHelper;
import p4t.smdg.modules.profile.gallery.GalleryAdapter;
import p4t.smdg.modules.profile.gallery.PhotoPager;

public class ProfileUI extends ObjectUI implements ICanBeDisplayed {
    // Event types:
    public static final String LIKED = "LIKED";
    /**
     * DISABLE_SCROLL and CAN_SCROLL are event names handled in initPagerEvents to turn pager
     * paging off and on. CAN_SCROLL may carry a MotionEvent as its first argument.
     */
    public static final String DISABLE_SCROLL = "DISABLE_SCROLL";
    public static final String CAN_SCROLL = "CAN_SCROLL";


    // data:
    private String mUserId = null;
    private GalleryAdapter mGalleryAdapter = null;
    private Button mBtnYes = null;
    private ImageButton mBtnNo = null;
    private PhotoPager mPhotoPager = null;
    private TextView mUserHeader = null;
    private TextView mPhotoCounter = null;
    /**
     * Index of the last selected page, which onPageSelected uses to tell the swipe direction. It
     * starts at 0, the pager's first page.
     */
    private int mPrevPhotoPosition = 0;
    /**
     * Chooses the header text in updateData. Java's switch on a null enum throws
     * NullPointerException, so the constructor argument must not be null.
     */
    private ProfileHeaderType mType = null;

    /*****************************************************************
     *                                                               *
     *                           constructor                         *
     *                                                               *
     *****************************************************************/
    public ProfileUI(String pUserID, ProfileHeaderType pForWho) {
        super(R.layout.m_user_profile);
        mUserId = pUserID;
        mType = pForWho;
        // Registering here postpones all view binding until the layout is on stage.
        initAddToStageEvent();
    }

    //***************************************************************
    //  initAddToStageEvent - init events
    //***************************************************************
    private void initAddToStageEvent(){
        addEvent(ObjectUI.ON_ADDED_TO_STAGE, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if (!mIsDead) onAddedToStage();
            }
        });
    }

    /*****************************************************************
     *                                                               *
     *              public and protected methods                     *
     *                                                               *
     *****************************************************************/

    //***************************************************************
    //  onAddedToStage - adds logic to view
    //***************************************************************
    public void onAddedToStage(){
        // check security
        if (mIsDead) return;
        // The back key routes through ProfileManager.hideProfile. That removes the card,
        // dispatches ON_PROFILE_HIDE and destroys this object.
        BackStackManager.setBackAction(ProfileUI.class, new IListener() {
            @Override
            public void onCall(Object... args) {
                ProfileManager.hideProfile();
            }
        });

        mPhotoCounter = (TextView) mMainView.findViewById(R.id.txtPhotoCounter);
        mBtnYes = (Button) mMainView.findViewById(R.id.btnYes);
        // Yes stays hidden until updateData confirms the loaded user is someone other than oneself
        // or support. This way no like can be sent before the data arrives.
        mBtnYes.setVisibility(View.INVISIBLE);
        mBtnNo = (ImageButton) mMainView.findViewById(R.id.btnNo);
        mBtnNo.setOnClickListener(mOnNoClicked);
        mPhotoPager = (PhotoPager) mMainView.findViewById(R.id.vpGallery);
        // ViewPager keeps up to five pages on each side of the current one alive instead of
        // recreating them.
        mPhotoPager.setOffscreenPageLimit(5);
        mGalleryAdapter = new GalleryAdapter(mUserId, this);
        mPhotoPager.setAdapter(mGalleryAdapter);
        mUserHeader = (TextView) mMainView.findViewById(R.id.txtUserCardHeader);
        SMFonts.setOtradaTo(mBtnYes, mUserHeader);
        // The load is asynchronous, so the callbacks can run after destruction, hence the mIsDead
        // checks. Only the first entry is used; an empty list leaves the card as laid out.
        UserInfoManager.getInstance().loadUsersInfoOurServers(mUserId, new ITypedListener<List<UserInfo>>() {
            @Override
            public void onCall(List<UserInfo> usersArray) {
                if (!mIsDead){
                    if (usersArray.size() > 0) {
                        updateData(usersArray.get(0));
                    }
                }
            }
        }, new IErrorListener() {
            @Override
            public void onError(Object... args) {
                if (!mIsDead){
                    // A failed load is reported as a non-fatal warning that includes the requested
                    // ID, and the card stays unfilled.
                    GeneralInfo.getInstance().sendWarning(new Exception("ProfileUI :: user have wrong user (userID) :" + mUserId), false);
                }
            }
        });
        // init events
        initPagerEvents();
        // tell the viewed user that someone looked at the profile
        if (!UserInfoManager.getInstance().getUserInfo().mUserID.equalsIgnoreCase(mUserId)) PopupEventManager.sendEventToSv(mUserId, PopupType.VIEWS, "seeYou");
    }

    //***************************************************************
    //  initPagerEvents - adds pager events
    //***************************************************************
    private void initPagerEvents(){
        addEvent(DISABLE_SCROLL, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if (!mIsDead) mPhotoPager.setPagingEnabled(false);
            }
        });

        addEvent(CAN_SCROLL, new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                if (!mIsDead){
                    mPhotoPager.setPagingEnabled(true);
                    // With no argument, or a null one, paging is simply re-enabled.
                    if (obj != null && obj.length > 0 && obj[0] != null){
                        MotionEvent tmpEvent = (MotionEvent)obj[0];
                        // The action is rewritten to ACTION_DOWN before the event goes to
                        // onInterceptTouchEvent, so the pager starts tracking the ongoing gesture
                        // from this point. The caller's event object is modified in place.
                        tmpEvent.setAction(MotionEvent.ACTION_DOWN);
                        mPhotoPager.onInterceptTouchEvent(tmpEvent);
                    }
                }
            }
        });

        mPhotoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // The zero-based position is shown one-based. For example, i=2 with seven photos
                // displays 3/7.
                if (!mIsDead) mPhotoCounter.setText(String.valueOf((i + 1) + "/" + mGalleryAdapter.getCount()));
            }

            @Override
            public void onPageSelected(int i) {
                if (!mIsDead){
                    // The page just left is reset. Moving from 2 to 3 resets page 2; moving from 3
                    // to 2 resets page 3. On a jump of several pages, only the neighbour of the
                    // new page on the side it came from is reset.
                    if (i > mPrevPhotoPosition) mGalleryAdapter.resetZoomViews(i - 1);
                    else mGalleryAdapter.resetZoomViews(i + 1);
                    mPrevPhotoPosition = i;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /*****************************************************************
     *                                                               *
     *              private and helpers methods                      *
     *                                                               *
     *****************************************************************/

    //***************************************************************
    //  updateData - updates user data
    //***************************************************************
    private void updateData(UserInfo usersArray){
        if (!mIsDead){
            // The Yes button gets its click handler and becomes visible only for other users who
            // are not support accounts.
            if (!mUserId.equals(GeneralInfo.getInstance().getUserID()) && !SupportHelper.checkIsSupport(mUserId)) {
                mBtnYes.setOnClickListener(mOnYesClicked);
                mBtnYes.setVisibility(View.VISIBLE);
            }
            // The empty default stays only if no case matches.
            String tmpHeaderText = "";
            switch (mType){
                case POPUP_ONLINE:
                    tmpHeaderText = UI.getLangString(R.string.now_online);
                    break;
                case POPUP_VIEW:
                {
                    // The first three entries of looked_at_u go to getGenderDeclension together
                    // with the loaded user's gender. The TypedArray is recycled right after it is
                    // read.
                    TypedArray tmpLookedGender = UI.getUIContext().getResources().obtainTypedArray(R.array.looked_at_u);
                    tmpHeaderText = UserInfoManager.getInstance().getGenderDeclension( tmpLookedGender.getString(0), tmpLookedGender.getString(1), tmpLookedGender.getString(2), usersArray.mGender);
                    tmpLookedGender.recycle();
                }
                    break;
                case NAME:
                    tmpHeaderText = usersArray.mUserName;
                    break;
            }
            mUserHeader.setText(tmpHeaderText);
            ((TextView)mMainView.findViewById(R.id.txtUserCardName)).setText(usersArray.mUserName);
            TextView tmpAge = (TextView)mMainView.findViewById(R.id.txtUserCardAge);
            // An age of zero or less hides the field. INVISIBLE rather than GONE keeps its space
            // in the layout.
            if (usersArray.mAge > 0){
                TypedArray tmpAgesYears = mContext.getResources().obtainTypedArray(R.array.years);
                // The number is followed directly by the declined word picked from the three years
                // forms. No separator is added here.
                tmpAge.setText(String.valueOf(usersArray.mAge) + TextUtils.getNumStrDeclension(usersArray.mAge, tmpAgesYears.getString(0), tmpAgesYears.getString(1), tmpAgesYears.getString(2)));
                tmpAgesYears.recycle();
            }
            else {
                tmpAge.setVisibility(View.INVISIBLE);
            }
            ((TextView)mMainView.findViewById(R.id.txtUserCardCity)).setText(usersArray.mCity_name);
            ((TextView)mMainView.findViewById(R.id.txtUserCardZodiac)).setText(usersArray.mZodiacStr);
        }
    }

    //***************************************************************
    //  stopAndDestruct - stops main job and destruct element
    //***************************************************************
    @Override
    public void stopAndDestruct(){
        if (!mIsDead){
            mIsDead = true;
            BackStackManager.clearBackAction(ProfileUI.class);
            // Each reference is null-checked because it may never have been set if the card was
            // destroyed before going on stage, and the Yes handler may already have cleared it.
            if (mBtnYes != null){
                mBtnYes.setOnClickListener(null);
                mBtnYes = null;
            }
            if (mBtnNo != null){
                mBtnNo.setOnClickListener(null);
                mBtnNo = null;
            }
            if (mGalleryAdapter != null){
                mGalleryAdapter.stopAndDestruct();
                mGalleryAdapter = null;
            }
            if (mPhotoPager != null){
                mPhotoPager.setOnPageChangeListener(null);
                mPhotoPager = null;
            }
            mPhotoCounter = null;
            mOnNoClicked = null;
            mOnYesClicked = null;
            mUserHeader = null;
            mType = null;
            System.gc();
            // The base cleanup runs last, after this class has released its own listeners and
            // references.
            super.stopAndDestruct();
        }
    }

    //***************************************************************
    //  getUI - implementing interface
    //***************************************************************
    @Override
    public ObjectUI getUI() {
        return this;
    }

    /*****************************************************************
     *                                                               *
     *                      events                                   *
     *                                                               *
     *****************************************************************/
    // events:
    private View.OnClickListener mOnYesClicked = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (mIsDead) return;
            // The like proceeds only inside the listener passed to checkConnection.
            NetworkManager.getInstance().checkConnection(new IListener() {
                @Override
                public void onCall(Object... args) {
                    if (!mIsDead){
                        // The heart is shown and both buttons are detached and cleared, so taps
                        // during the delay can neither hide the card nor send a second like.
                        getView().findViewById(R.id.flProfileAvaHeart).setVisibility(View.VISIBLE);
                        if (mBtnYes != null) {
                            mBtnYes.setOnClickListener(null);
                            mBtnYes = null;
                        }
                        if (mBtnNo != null) {
                            mBtnNo.setOnClickListener(null);
                            mBtnNo = null;
                        }

                        // The 500 ms delay leaves the heart visible before the profile closes.
                        getView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsDead){
                                    NotifySender.sendLikeNotify(mUserId);
                                    // hideProfile destroys this object before LIKED is dispatched.
                                    // The dispatch still carries the right ID because
                                    // stopAndDestruct never clears mUserId.
                                    ProfileManager.hideProfile();
                                    GlobalEventDispatcher.getInstance().dispatchEvent(LIKED, mUserId);
                                }
                            }
                        }, 500);
                    }
                }
            });
        }
    };

    /**
     * The field is set when the object is constructed, attached in onAddedToStage and cleared in
     * stopAndDestruct.
     */
    private View.OnClickListener mOnNoClicked = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (!mIsDead) ProfileManager.hideProfile();
        }
    };
}
