/*
 * Renders a source bitmap into a new square bitmap as a circle with a coloured ring, once, in the
 * constructor. getDrawable wraps that result on each call until stopAndDestruct recycles it; after
 * that getDrawable returns null.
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

import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.helpers.IDestructible;

public class CircularImageModel implements IDestructible {

    private Canvas mCanvas;
    private Bitmap mSource;
    private Bitmap mDestBitmap;
    private int mDiameter;
    private boolean mIsDead = false;
    private int mContourColor;
    private float mContourWidth;

    public CircularImageModel(
            int diameter, Bitmap source, int contourColor, int contourWidth) {
        this.mDiameter = diameter;
        this.mSource = source;
        this.mContourColor = contourColor;
        this.mContourWidth = contourWidth;
        draw();
    }

    private void draw() {

        mCanvas = new Canvas();
        // ARGB_8888 keeps the corners outside the circle transparent.
        mDestBitmap = Bitmap.createBitmap(mDiameter, mDiameter, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mDestBitmap);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        /* Image area inside the contour */
        final Rect rect = new Rect((int)mContourWidth, (int)mContourWidth, (int)(mDiameter-mContourWidth), (int)(mDiameter-mContourWidth));

        // Mask circle: diameter 200 and contour 10 give a center at 100 and a radius of 95.
        mCanvas.drawCircle(mDiameter / 2f, mDiameter / 2f, (mDiameter-mContourWidth) / 2f, paint);

        // SRC_IN keeps the bitmap's pixels only where the mask circle is already painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // In that example the source is scaled to a 190 px square. The same rect (10,10)-(190,190)
        // serves as source and destination, so pixels keep their coordinates.
        mCanvas.drawBitmap(ImageScaling.scaleCenteredToSquare(mSource, (int)(mDiameter-mContourWidth)), rect, rect, paint);
        // Now draw border (contour)
        final Paint tmpPaintContour = new Paint();

        tmpPaintContour.setAntiAlias(true);
        tmpPaintContour.setColor(mContourColor);
        tmpPaintContour.setStyle(Paint.Style.STROKE);
        tmpPaintContour.setStrokeWidth(mContourWidth);
        // The stroke is centred on radius 95, so with width 10 it spans radius 90 to 100 and its
        // outer edge meets the bitmap border.
        mCanvas.drawCircle(mDiameter / 2f, mDiameter / 2f, (mDiameter-mContourWidth) / 2f, tmpPaintContour);
    }

    public Drawable getDrawable() {
        return mIsDead ? null :
                new BitmapDrawable(UI.getUIContext().getResources(), mDestBitmap);
    }


    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            this.mIsDead = true;
            if (mDestBitmap != null) {
                // Drawables returned earlier wrap this same bitmap, which is now recycled.
                mDestBitmap.recycle();
                mDestBitmap = null;
            }
            mCanvas = null;
        }
    }
}
