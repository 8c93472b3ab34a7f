/*
 * Renders, once at construction, a w×h ARGB bitmap whose outline comes from a nine-patch and whose
 * pixels come from a source bitmap. That bitmap is then handed out as a drawable until the model
 * is destroyed.
 */
package p4t.smdg.core.droid.ui.managers.photo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ThumbnailUtils;

import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.helpers.IDestructible;

public class ShapedBackgroundModel implements IDestructible
{
    private boolean mIsDead = false;
    private Bitmap mSrcBmp;
    private NinePatchDrawable mNinePatchDrw;
    private Canvas mCanvas;
    private int mWidth, mHeight;
    private Bitmap  nDestBitmap;

    public ShapedBackgroundModel(Bitmap srBmp, NinePatchDrawable ninePatchDrw, int w, int h)
    {
        this.mSrcBmp = srBmp;
        this.mNinePatchDrw = ninePatchDrw;
        this.mWidth = w;
        this.mHeight = h;
        draw();
    }

    private void draw()
    {
        if(!mIsDead)
        {
            // The nine-patch is drawn first, so its opaque area becomes the mask for the photo.
            nDestBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(nDestBitmap);
            Rect tmpRect = new Rect(0, 0, mWidth, mHeight);
            mNinePatchDrw.setBounds(tmpRect);
            mNinePatchDrw.draw(mCanvas);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // SRC_IN keeps the photo's pixels only where the nine-patch left coverage, and scales
            // their alpha by it, so the photo takes the nine-patch's shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // extractThumbnail center-crops and scales the source to w×h. OPTIONS_RECYCLE_INPUT
            // lets it recycle the source bitmap, so callers should not draw the source afterwards.
            mCanvas.drawBitmap(ThumbnailUtils.extractThumbnail(mSrcBmp,mWidth,mHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT), tmpRect, tmpRect, paint);
        }
    }

    public Drawable getDrawable()
    {
        // Returns null after stopAndDestruct; otherwise each call wraps the same rendered bitmap
        // in a new drawable.
        return mIsDead ? null : new BitmapDrawable(UI.getUIContext().getResources(), nDestBitmap);
    }

    @Override
    public void stopAndDestruct()
    {
        if(!mIsDead)
        {
            this.mIsDead = true;
            mNinePatchDrw = null;
            mCanvas = null;
        }
    }
}
