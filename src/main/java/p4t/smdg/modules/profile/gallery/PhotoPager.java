/*
 * ViewPager that intercepts touch gestures for paging only after setPagingEnabled(true); until
 * then it never intercepts, so every touch reaches the page's child views such as the zoom view.
 */
package p4t.smdg.modules.profile.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import p4t.smdg.core.droid.utils.Out;

public class PhotoPager extends ViewPager
{
    private boolean mScrollEnabled = false;

    public PhotoPager(Context context)
    {
        super(context);
    }

    public PhotoPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean tmpEv = false;
        if (mScrollEnabled)
        {
            Out._l("sm_sc :: PhotoPager :: onInterceptTouchEvent ");
            try
            {
                tmpEv = super.onInterceptTouchEvent(event);
            } catch (Exception e)
            {
                // An exception from the base interception is treated as intercepting the gesture.
                tmpEv = true;
            }
        }
        return tmpEv;
    }

    /**
     * The flag starts false, so swiping between pages stays off until a caller enables it.
     */
    public void setPagingEnabled(boolean enabled)
    {
        mScrollEnabled = enabled;
    }
}
