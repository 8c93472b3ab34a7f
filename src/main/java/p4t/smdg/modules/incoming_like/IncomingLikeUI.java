/*
 * Displays one incoming like: the user's own photo and the liker's photo in circular frames, the
 * liker's large photo on a card, a name-and-age line, and like and next buttons. When the UI
 * reaches the stage, it looks up its views, starts the photo loads, wires the buttons and
 * dispatches INCOMING_LIKE_UI_ADDED. Button clicks only dispatch events and leave the response to
 * listeners. After setUserInfo, updateData can run again to show another user, replacing each
 * photo model as its bitmap arrives. Bitmap callbacks check mIsDead, so a load that finishes after
 * stopAndDestruct does nothing.
 */
package p4t.smdg.modules.incoming_like;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.ui.ObjectUI;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.ui.managers.photo.CircularImageModel;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.droid.ui.managers.photo.ShapedBackgroundModel;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.ICanBeDisplayed;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.core.framework.utils.lang.TextUtils;

public class IncomingLikeUI extends ObjectUI implements ICanBeDisplayed
{
    private CircularImageModel mMyPhotoModel;
    private CircularImageModel mUserPhotoModel;
    private TextView mNameAndAge;
    private ImageView mBigPhoto;
    private View mSmallPhoto;
    private ShapedBackgroundModel mBigPhotoModel;
    private UserInfo mUserInfo;
    private View mNextBtn;
    private View mLikeBtn;
    /**
     * Opaque ARGB contour colours. The first frames the user's own photo and the second frames the
     * liker's photo.
     */
    private static final int mMyColorContour = 0xFFFFFFFF;
    private static final int mPartnerColorContour = 0xFF616161;

    /**
     * pUserInfo is the liker to show. It is not read until the UI is added to the stage.
     */
    protected IncomingLikeUI(UserInfo pUserInfo)
    {
        super(R.layout.m_incoming_like);
        mUserInfo = pUserInfo;
        addEvent(ON_ADDED_TO_STAGE, new IEventsListener()
        {
            @Override
            public void invoke(Object... obj)
            {
                if(mIsDead)return;
                onAddedToStage();
            }
        });
    }

    private void onAddedToStage()
    {
        // init must run before addEvents, because addEvents sets click listeners on the buttons
        // that initButtons looks up. The added event goes out last, once the views are ready.
        init();
        addEvents();
        dispatchEvent("INCOMING_LIKE_UI_ADDED");
    }

    private void addEvents()
    {
        if(!mIsDead)
        {
            mLikeBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(mIsDead)return;
                    dispatchEvent("LIKE_BTN_CLICKED");
                }
            });

            mNextBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(mIsDead)return;
                    dispatchEvent("NEXT_BTN_CLICKED");
                }
            });
        }
    }

    private void init()
    {
        if(!mIsDead)
        {
            //get name and age
            mNameAndAge = (TextView)mMainView.findViewById(R.id.txtNameAndAge);
            //get photos
            initPhotos();
            initButtons();
            //update data
            updateData();
        }
    }

    private void initButtons()
    {
        if(!mIsDead)
        {
            mNextBtn = mMainView.findViewById(R.id.flNextButton);
            mLikeBtn = mMainView.findViewById(R.id.flLikeButton);
        }
    }

    private void initPhotos()
    {
        if(!mIsDead)
        {
            //my photo
            final ImageView tmpMyPhoto = (ImageView)mMainView.findViewById(R.id.ivMyPhotoContainer);
            // Loads the user's own medium photo sized to the container's layout params, passing
            // height before width. It wraps the photo in a circular model with a white contour
            // whose width is calculatePixels(2). This photo is loaded once and is not refreshed by
            // updateData.
            NextPhotoManager.getInstance().getBitmap(hashCode(), UserInfoManager.getInstance().getUserInfo().mPhoto_url_medium, tmpMyPhoto.getLayoutParams().height, tmpMyPhoto.getLayoutParams().width, true, true,
                  new ITypedListener<Bitmap>(){@Override public void onCall(Bitmap bitmap){
                      if(mIsDead)return;
                      mMyPhotoModel = new CircularImageModel(tmpMyPhoto.getLayoutParams().height,bitmap,mMyColorContour, GeneralInfo.getInstance().calculatePixels(2));
                      tmpMyPhoto.setBackgroundDrawable(mMyPhotoModel.getDrawable()); }}, null);
            //user photo
            mBigPhoto = (ImageView)mMainView.findViewById(R.id.ivUserPhotoContainer);
            //photo card
            mSmallPhoto = mMainView.findViewById(R.id.flPhotoContainer);
        }
    }

    /**
     * Reloads everything that depends on mUserInfo, so it must run only after init has looked up
     * the views.
     */
    protected void updateData()
    {
        if(!mIsDead)
        {
            //big photo
            NextPhotoManager.getInstance().getBitmap(hashCode(), mUserInfo.mPhoto_url_medium, mBigPhoto.getLayoutParams().height, mBigPhoto.getLayoutParams().width, true, false,
                  new ITypedListener<Bitmap>(){@Override public void onCall(Bitmap bitmap){
                      if(mIsDead)return;
                      // The previous model is destroyed only after the view holds the new
                      // drawable, so the view never keeps a destroyed model's drawable.
                      CircularImageModel tmpOldUserPhotoModel = mUserPhotoModel;
                      mUserPhotoModel = new CircularImageModel(mBigPhoto.getLayoutParams().height,bitmap,mPartnerColorContour, GeneralInfo.getInstance().calculatePixels(3));
                      mBigPhoto.setBackgroundDrawable(mUserPhotoModel.getDrawable());
                      if(tmpOldUserPhotoModel != null) tmpOldUserPhotoModel.stopAndDestruct(); }}, null);
            //photo card
            mSmallPhoto.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mIsDead)return;
                    NextPhotoManager.getInstance().getBitmap(hashCode(), mUserInfo.mPhoto_url_big, mSmallPhoto.getWidth(), mSmallPhoto.getHeight(), true, false,
                          new ITypedListener<Bitmap>(){@Override public void onCall(Bitmap bitmap){
                              if(mIsDead)return;
                              // Combines the nine-patch card background with the photo into a
                              // ShapedBackgroundModel sized to the card. As with the circular
                              // photo, the old model is released only after it has been replaced.
                              NinePatchDrawable tmpNinePatchDrw = (NinePatchDrawable) UI.getUIContext().getResources().getDrawable(R.drawable.incoming_like_card_bg);
                              ShapedBackgroundModel tmpOldBigPhotoModel = mBigPhotoModel;
                              mBigPhotoModel = new ShapedBackgroundModel(bitmap, tmpNinePatchDrw, mSmallPhoto.getWidth(), mSmallPhoto.getHeight());
                              mSmallPhoto.setBackgroundDrawable(mBigPhotoModel.getDrawable());
                              if(tmpOldBigPhotoModel != null) tmpOldBigPhotoModel.stopAndDestruct(); }}, null);
                }
            });
            //age and declension
            TypedArray tmpAgesYears = mContext.getResources().obtainTypedArray(R.array.years);
            mNameAndAge.setText(mUserInfo.mUserName + ", " + mUserInfo.mAge + " " + TextUtils.getNumStrDeclension(mUserInfo.mAge, tmpAgesYears.getString(0), tmpAgesYears.getString(1), tmpAgesYears.getString(2)));
            tmpAgesYears.recycle();
        }
    }

    /**
     * Only swaps the reference. Call updateData afterwards to redraw.
     */
    protected void setUserInfo(UserInfo pUserInfo){ mUserInfo = pUserInfo; }

    protected UserInfo getUserInfo(){ return mUserInfo; }

    @Override
    public ObjectUI getUI()
    {
        return this;
    }

    @Override
    public void stopAndDestruct()
    {
        if(!mIsDead)
        {
            // Set first so that pending bitmap callbacks and posted runnables return early instead
            // of touching released models.
            mIsDead = true;
            // The views drop the photos before their bitmaps are recycled.
            if(mMyPhotoModel != null)
            {
                mMainView.findViewById(R.id.ivMyPhotoContainer).setBackgroundDrawable(null);
                mMyPhotoModel.stopAndDestruct();
                mMyPhotoModel = null;
            }
            if(mUserPhotoModel != null)
            {
                mBigPhoto.setBackgroundDrawable(null);
                mUserPhotoModel.stopAndDestruct();
                mUserPhotoModel = null;
            }
            if(mBigPhotoModel != null)
            {
                mBigPhotoModel.stopAndDestruct();
                mBigPhotoModel = null;
            }
            if(mNextBtn != null)
            {
                mNextBtn.setOnClickListener(null);
                mNextBtn = null;
            }
            if(mLikeBtn != null)
            {
                mLikeBtn.setOnClickListener(null);
                mLikeBtn = null;
            }

            mUserInfo = null;
            super.stopAndDestruct();
        }
    }
}
