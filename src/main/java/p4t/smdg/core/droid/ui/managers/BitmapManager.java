package p4t.smdg.core.droid.ui.managers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import p4t.smdg.core.droid.ui.UI;

public class BitmapManager {

    /**
     * Sets the given bitmap on the image view on the UI thread.
     *
     * @param bitmap
     * @param imageView
     */
    public static void setImageBitmap(final Bitmap bitmap, final ImageView imageView) {
        // A null image view is ignored. runOnUiThread runs at once on the UI thread and posts
        // otherwise. A null bitmap clears the image.
        if (imageView != null) {
            UI.getUIContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    }


    /**
     * Use this method to clear image view from obsolete bitmaps
     */
    public static void clearBitmapFromImageView(ImageView imageView) {
        // imageView must not be null. The view is cleared before its bitmap is recycled.
        final Drawable tmpDrawable = imageView.getDrawable();
        if (tmpDrawable != null && tmpDrawable instanceof BitmapDrawable) {
            final Bitmap tmpOldBitmap = ((BitmapDrawable) tmpDrawable).getBitmap();
            if (tmpOldBitmap != null) {
                imageView.setImageDrawable(null);
                BitmapManager.recycle(tmpOldBitmap);
            }
        }
    }


    /**
     * Recycles the given bitmaps that are not recycled yet.
     *
     * @param bitmaps
     */
    public static void recycle(Bitmap... bitmaps) {
        // A null array, null entries and already recycled bitmaps are skipped, so repeated calls
        // are harmless.
        if (bitmaps != null && bitmaps.length > 0) {
            for (Bitmap tmpBitmap : bitmaps) {
                if (tmpBitmap != null) {
                    if (!tmpBitmap.isRecycled()) {
                        tmpBitmap.recycle();
                    }
                }
            }
        }
    }
}
