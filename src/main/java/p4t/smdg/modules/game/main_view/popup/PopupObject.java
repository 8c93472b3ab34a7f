/*
 * Holds what one popup shows: the user's info, the popup type, the photo bitmap, and the
 * PopupUI.PopupItem drawn for it.
 */
package p4t.smdg.modules.game.main_view.popup;

import android.graphics.Bitmap;

import p4t.smdg.core.framework.userinfo.UserInfo;

public class PopupObject
{
    public UserInfo mUserInfo = null;
    public int mType = 0;
    public PopupUI.PopupItem mPopupItem = null;
    public Bitmap mBitmap = null;

    /**
     * Protected, so only this package or a subclass can create one. PopupModel builds each one
     * with a non-null bitmap.
     */
    protected PopupObject(UserInfo userInfo, int type, Bitmap bitmap)
    {
        mUserInfo = userInfo;
        mType = type;
        mBitmap = bitmap;
    }

    /**
     * Destroys the attached PopupItem if there is one and clears every field.
     */
    public void stopAndDestruct()
    {
        mUserInfo = null;
        mType = 0;

        if(mPopupItem != null)
        {
            mPopupItem.stopAndDestruct();
            mPopupItem = null;
        }

        mBitmap = null;
    }
}
