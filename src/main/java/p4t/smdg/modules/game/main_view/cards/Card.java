/*
 * Shows one other user's profile card: a large photo plus name, location and "age - zodiac" texts,
 * and a photo click that opens that user's profile once the connection check passes. updateData
 * stores the user, picks the location text and calls loadImage, whose success and error callbacks
 * both lead to the text update and then to the caller's afterUpdate. Each step is deferred through
 * AnimationGlobal or a view post, so every callback re-checks mIsDead, which stopAndDestruct sets
 * before it releases the views and the location array.
 */
package p4t.smdg.modules.game.main_view.cards;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.ui.SMFonts;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.droid.ui.managers.BitmapManager;
import p4t.smdg.core.droid.ui.managers.photo.NextPhotoManager;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.animation.AnimationGlobal;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;
import p4t.smdg.modules.profile.ProfileManager;

/**
 * Views are looked up once from the layout passed to the constructor, and the instance is reused
 * for successive users through updateData.
 */
public class Card implements IDestructible
{
    protected View mMainView = null;

    protected ImageView ivProfilePhotoBig = null;

    protected FragmentActivity mContext = null;

    /**
     * Public progress flag set by updateData; CardManager-level code can read it together with
     * isUpdated to know whether a load is still pending.
     */
    public boolean isUpdating = false;

    /**
     * Stays true from the first finished load until stopAndDestruct; it is never reset between
     * users.
     */
    public boolean isUpdated = false;

    /**
     * Location strings from R.array.location, read by index in updateData; it is recycled in
     * stopAndDestruct, so it must not be read afterwards.
     */
    protected TypedArray locationArr = null;

    protected TextView mLocation = null;

    protected TextView mName = null;

    protected TextView mAgeZodiac = null;

    /**
     * True until the first finished update, which routes through SMFonts.replaceWrapContent; later
     * updates call afterUpdate directly. stopAndDestruct sets it back to true.
     */
    private boolean mNeedToProcessTexts = true;

    /**
     * Checked at every entry point and again inside every deferred callback, because those can run
     * after stopAndDestruct has nulled the views.
     */
    protected boolean mIsDead = false;

    protected UserInfo mUserInfo;

    // =================================================================================================================
    // Constructor
    // =================================================================================================================

    public Card(View mainView)
    {
        if (mIsDead == false)
        {
            mContext = UI.getUIContext();
            mMainView = mainView;
            // ============================================================================================
            // Font --->
            // ============================================================================================
            SMFonts.setOtradaTo((View) mMainView.findViewById(R.id.txtCardHeader));
            // ============================================================================================
            // <--- Font
            // ============================================================================================
            locationArr = GeneralInfo.getInstance().getAppContext().getResources().obtainTypedArray(R.array.location);

            ivProfilePhotoBig = (ImageView) mMainView.findViewById(R.id.ivProfilePhotoBig);

            mLocation = (TextView) mMainView.findViewById(R.id.txtUserCity);
            mName = (TextView) mMainView.findViewById(R.id.txtRightUserName);
            mAgeZodiac = (TextView) mMainView.findViewById(R.id.txtUserAgeZodiac);

            // Общие обработчики при клике на фото
            View.OnClickListener tmpOnPhotoClick = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The click goes through NetworkManager.checkConnection first, and the
                    // callback re-checks mIsDead because it may run after the card was destroyed.
                    if (mIsDead == false)
                    {
                        // Открываем профиль пользователя
                        NetworkManager.getInstance().checkConnection(
                                new IListener()
                                {

                                    @Override
                                    public void onCall(Object... args)
                                    {
                                        if (mIsDead == false)
                                            ProfileManager.showProfile(getUserInfo().mUserID);
                                    }
                                });
                    }
                }
            };
            // Устанавливаем все обработчики
            ivProfilePhotoBig.setOnClickListener(tmpOnPhotoClick);
        }
    }

    // =================================================================================================================
    // updateData
    // =================================================================================================================

    public void updateData(final UserInfo userInfo, final IListener afterUpdate)
    {

        if (mIsDead == false)
        {
            // This is cleared, and isUpdated is set, only when a photo callback in loadImage
            // (success or error) runs with a non-null listener. The listener built below is always
            // non-null.
            isUpdating = true;

            // Must come before loadImage, which reads mUserInfo.mPhoto_url_medium to choose the
            // photo.
            setUserInfo(userInfo);

            // The UserInfo held by UserInfoManager is the reference the shown user is compared
            // against; its mCity is dereferenced directly.
            UserInfo tmpLeftUserInfo = UserInfoManager.getInstance().getUserInfo();

            // Определяем текст локации
            int tmpLocation = -1;

            // Example: same city gives index 0; a different city with an equal, non-null reference
            // region gives index 1; anything else leaves -1, which yields an empty location text.
            if (tmpLeftUserInfo.mCity.equals(userInfo.mCity))
            {
                tmpLocation = 0;
            } else
            {
                if (tmpLeftUserInfo.mRegion != null)
                {
                    if (tmpLeftUserInfo.mRegion.equals(userInfo.mRegion))
                        tmpLocation = 1;
                }
            }

            // The texts are computed now and captured as finals, so a later setUserInfo before the
            // deferred callback runs cannot change what is displayed.
            final String tmpUserName = userInfo.mUserName;
            final String tmpLocationStr = tmpLocation >= 0 ? locationArr.getString(tmpLocation) : "";
            // For example, mAge 25 and mZodiacStr "Leo" give "25 - Leo".
            final String tmpAgeZodiac = userInfo.mAge + " - " + userInfo.mZodiacStr;

            // This runs from both the photo success path and the error callback in loadImage, so
            // the texts are updated and afterUpdate is called even after a failed load.
            IListener tmpListener = new IListener()
            {

                @Override
                public void onCall(Object... args)
                {
                    if (mIsDead == false)
                    {
                        // Card.this is passed as owner, the same object stopAndDestruct hands to
                        // AnimationGlobal.clearClass.
                        AnimationGlobal.doHeavyCodeAfterAnimations(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (mIsDead == false)
                                {
                                    // Имя
                                    mName.setText(tmpUserName);

                                    // Локация
                                    mLocation.setText(tmpLocationStr);

                                    // Возраст и зодиак
                                    mAgeZodiac.setText(tmpAgeZodiac);

                                    // Posted to the text view's queue, so afterUpdate or the
                                    // wrap-content replacement runs after the three setText calls
                                    // have been handled by the view.
                                    mAgeZodiac.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (mIsDead == false)
                                            {
                                                // On the first pass afterUpdate is handed to
                                                // replaceWrapContent instead of being called here;
                                                // on later passes a null afterUpdate is simply
                                                // skipped.
                                                if (mNeedToProcessTexts == true)
                                                {
                                                    mNeedToProcessTexts = false;
                                                    // Замена стандартного в wrap_content (для текстов)
                                                    SMFonts.replaceWrapContent(
                                                            afterUpdate,
                                                            mName,
                                                            mLocation,
                                                            mAgeZodiac);
                                                } else if (afterUpdate != null)
                                                    afterUpdate.onCall();
                                            }
                                        }
                                    });
                                }
                            }
                        }, Card.this,
                                mAgeZodiac
                        );
                    }
                }
            };

            // The texts change only after the photo callback fires, so the old user's texts stay
            // visible while the new photo loads.
            loadImage(tmpListener);
        }
    }

    // =================================================================================================================
    // loadImage
    // =================================================================================================================

    public void loadImage(final IListener listener)
    {
        if (mIsDead == false)
        {
            // this.hashCode() identifies the request to NextPhotoManager, and CardAvaSize is
            // passed as both width and height, giving a square target.
            NextPhotoManager.getInstance().getBitmap(this.hashCode(), ivProfilePhotoBig, mUserInfo.mPhoto_url_medium,
                    UI.CardAvaSize.get(), UI.CardAvaSize.get(),
                    false,
                    new ITypedListener<Bitmap>()
                    {
                        @Override
                        public void onCall(final Bitmap bitmap)
                        {
                            // Уже не нужен - удаляем
                            if (mIsDead == true)
                                BitmapManager.recycle(bitmap);
                            else
                            {
                                // ============================================================================
                                // Выставляем картинку после анимаций
                                // ============================================================================
                                AnimationGlobal.doHeavyCodeAfterAnimations(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mIsDead == false)
                                        {
                                            BitmapManager.setImageBitmap(bitmap, ivProfilePhotoBig);

                                            if (listener != null)
                                            {
                                                // The flags and listener run on the next turn of the
                                                // image view's queue, after the bitmap has been set.
                                                ivProfilePhotoBig.post(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        if (mIsDead == false)
                                                        {
                                                            isUpdating = false;
                                                            isUpdated = true;

                                                            listener.onCall();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }, Card.this,
                                        ivProfilePhotoBig
                                );
                            }
                        }
                    },
                    new IErrorListener()
                    {
                        @Override
                        public void onError(Object... args)
                        {
                            Out._l("sm_ud :: Card :: onLoadingFailed ");

                            // Unlike the success path, the error path skips
                            // doHeavyCodeAfterAnimations and posts straight to the image view.
                            if (mIsDead == false && listener != null)
                            {
                                ivProfilePhotoBig.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mIsDead == false)
                                        {
                                            // The previous user's photo must not stay under the new texts.
                                            BitmapManager.setImageBitmap(null, ivProfilePhotoBig);

                                            isUpdating = false;
                                            isUpdated = true;

                                            listener.onCall();
                                        }
                                    }
                                });
                            }
                        }
                    }
            );
        }
    }

    // =================================================================================================================
    // Видна ли карточка
    // =================================================================================================================

    public boolean isVisible()
    {
        // False after destruction or after hide(), because INVISIBLE does not count as visible.
        return (mIsDead == false && mMainView != null && mMainView.getVisibility() == View.VISIBLE);
    }

    // =================================================================================================================
    // show
    // =================================================================================================================

    public void show()
    {
        if (mIsDead == false)
            if (mMainView != null)
                mMainView.setVisibility(View.VISIBLE);
    }

    // =================================================================================================================
    // hide
    // =================================================================================================================

    public void hide()
    {
        // INVISIBLE rather than GONE, so the card keeps its place in the layout.
        if (mIsDead == false)
            if (mMainView != null)
                mMainView.setVisibility(View.INVISIBLE);
    }

    // =================================================================================================================
    // getView
    // =================================================================================================================

    public View getView()
    {
        // Returns null after stopAndDestruct.
        return mMainView;
    }

    // =================================================================================================================
    // getUserInfo
    // =================================================================================================================

    public UserInfo getUserInfo()
    {
        return mUserInfo;
    }

    // =================================================================================================================
    // setUserInfo
    // =================================================================================================================

    protected void setUserInfo(UserInfo userInfo)
    {
        // Ignored after destruction, so a destroyed card keeps a null mUserInfo.
        if (mIsDead == false)
            mUserInfo = userInfo;
    }

    // =================================================================================================================
    // Убиваемся
    // =================================================================================================================

    @Override
    public void stopAndDestruct()
    {
        // Set first so that any callback already queued sees it and does nothing.
        mIsDead = true;

        // Drops the work this card queued through doHeavyCodeAfterAnimations, where Card.this was
        // passed as owner.
        AnimationGlobal.clearClass(this);

        mUserInfo = null;

        isUpdated = false;
        isUpdating = false;

        if (ivProfilePhotoBig != null)
        {
            // Removing the listener keeps the view, which may outlive this card, from holding on
            // to it.
            ivProfilePhotoBig.setOnClickListener(null);
            ivProfilePhotoBig = null;
        }

        if (locationArr != null)
        {
            // TypedArray must be recycled once and never read afterwards, hence the null
            // assignment right after.
            locationArr.recycle();
            locationArr = null;
        }

        mLocation = null;
        mName = null;

        mNeedToProcessTexts = true;

        mContext = null;
        mMainView = null;
    }
}
