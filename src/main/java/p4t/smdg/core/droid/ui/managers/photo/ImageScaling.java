package p4t.smdg.core.droid.ui.managers.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.IOException;
import java.io.InputStream;

import p4t.smdg.core.droid.utils.Out;

/**
 * Class contains main static functions for scaling images
 */
public class ImageScaling {

    /**
     * Scale factor up to which a bitmap is left unscaled.
     */
    public static final float MINIMUM_SCALE_FACTOR = 1.2f;

    /**
     * Decode and sample down a bitmap from an input stream to the requested height and width.
     * The stream is closed afterwards.
     *
     * @param inputStream      inputStream
     * @param requiredHSize    height for output bitmap
     * @param requiredWSize    width for output bitmap
     * @return A bitmap sampled down from the original with the same aspect ratio,
     * or null on error.
     */
    public static Bitmap decodeSampledBitmapFromResourceMemOpt(
            InputStream inputStream, int requiredHSize, int requiredWSize) {

        if (inputStream==null) return null;

        // The array starts empty and, when a chunk does not fit, is reallocated to twice the
        // needed size; with 1024-byte reads it grows 0, 2048, 6144, 14336 bytes. count, not
        // byteArr.length, is the data length.
        byte[] byteArr      = new byte[0];
        byte[] buffer       = new byte[1024];
        int    len;
        int    count        = 0;

        try {
            while ((len = inputStream.read(buffer)) > -1) {

                if (len != 0) {
                    if ( (count + len) > byteArr.length) {
                        byte[] tmpNewBuf = new byte[(count + len) * 2];
                        System.arraycopy(byteArr, 0, tmpNewBuf, 0, count);
                        byteArr = tmpNewBuf;
                    }

                    System.arraycopy(buffer, 0, byteArr, count, len);
                    count += len;
                }
            } // while

            // First decode with inJustDecodeBounds=true to check dimensions.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This reads only the header to fill outWidth and outHeight without allocating pixels.
            // For undecodable data they are -1, inSampleSize stays 1 and the final decode returns
            // null.
            BitmapFactory.decodeByteArray(byteArr, 0, count, options);

            // Calculate inSampleSize
            int tmpSourceHeight    = options.outHeight;
            int tmpSourceWidth     = options.outWidth;

            // Find out what dimensions are the longest in both the view and bitmap.
            int tmpLongestBitmapSide = tmpSourceHeight < tmpSourceWidth ? tmpSourceWidth : tmpSourceHeight;
            boolean tmpIsHeighest = true;
            int tmpLongestViewSide = requiredHSize < requiredWSize ? requiredWSize : requiredHSize;
            // A square request counts as height-longest.
            if (requiredHSize < requiredWSize) {
                tmpIsHeighest = false;
            }

            boolean tmpIsWidthBigger        = tmpSourceWidth > requiredWSize;
            boolean tmpIsHeightBigger       = tmpSourceHeight > requiredHSize;

            int inSampleSize = 1;
            // The source is compared on the side that is longer in the request. Example: request
            // 200 high by 100 wide, source 1600 high by 1200 wide: half of 1600 is 800, and
            // inSampleSize goes 1, 2, 4 until 800 / 4 is no longer above 200, giving about 400 by
            // 300.
            if (tmpIsHeighest?tmpIsHeightBigger:tmpIsWidthBigger) {
                int halfLongestSrcSide  = tmpLongestBitmapSide / 2;

                while ((halfLongestSrcSide / inSampleSize) > tmpLongestViewSide) {
                    inSampleSize *= 2; // be aware, this must be power of 2
                }
           }

            options.inSampleSize        = inSampleSize;

            options.inPurgeable         = true;
            options.inInputShareable    = true;
            options.inJustDecodeBounds  = false;
            // RGB_565 uses 2 bytes per pixel and drops alpha, half the memory of ARGB_8888.
            options.inPreferredConfig   = Bitmap.Config.RGB_565;

            // Decode bitmap with inSampleSize set
            return BitmapFactory.decodeByteArray(byteArr, 0, count, options);

        } catch (Exception e) {
            Out.err(e);
            return null;

        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * It creates a square thumbnail from the center of the picture given
     * and with the size parameter that is passed.
     *
     * @param srcBmp   source bitmap
     * @param destSize desired size
     * @return thumbnail
     */
    public static Bitmap scaleCenteredToSquare(Bitmap srcBmp, int destSize) {

        if (srcBmp==null) return null;

        // OPTIONS_RECYCLE_INPUT recycles srcBmp, so callers must not use it afterwards.
        Bitmap thumbnail = ThumbnailUtils
                .extractThumbnail(srcBmp, destSize, destSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        System.gc();
        return thumbnail;
    }

    /**
     * Scale image by size, rounding the result to the nearest pixel.
     * The image is scaled only if the scale factor exceeds scaleFactorMinimum.
     *
     * @param tmpResultBitmap tmpResultBitmap
     * @param requiredHSize   requiredHSize
     * @param requiredWSize   requiredWSize
     * @param scaleFactorMinimum  scaleFactorMinimum
     * @return tmpResultBitmap as scaled bitmap
     */
    public static Bitmap scaleExactlySizeBitmap(
            Bitmap tmpResultBitmap, int requiredHSize, int requiredWSize, final float scaleFactorMinimum) {

        if (tmpResultBitmap==null) return null;

        int tmpPreScaledWidth   = tmpResultBitmap.getWidth();
        int tmpPreScaledHeight  = tmpResultBitmap.getHeight();
        float tmpScaleFactor;

        // The factor comes from the longer side; a square uses width. Example: 600 wide by 300
        // high with required width 200 gives factor 3 and a 200 by 100 result.
        if(tmpPreScaledHeight > tmpPreScaledWidth) {
            tmpScaleFactor = (float) tmpPreScaledHeight / (float) requiredHSize;
        } else {
            tmpScaleFactor = (float) tmpPreScaledWidth / (float) requiredWSize;
        }

        // Factors at or below scaleFactorMinimum, including every factor below 1, leave the bitmap
        // unchanged, so it is never enlarged.
        if (tmpScaleFactor > scaleFactorMinimum) {
            int newWidth  = (int) ( (tmpPreScaledWidth / tmpScaleFactor) + 0.5f);
            int newHeight = (int) ( (tmpPreScaledHeight / tmpScaleFactor) + 0.5f);
            Bitmap tmpOldBitmap = tmpResultBitmap;
            tmpResultBitmap = Bitmap.createScaledBitmap(tmpOldBitmap, newWidth, newHeight, true);
            // When scaling happens the input bitmap is recycled; callers must use only the
            // returned one.
            tmpOldBitmap.recycle();
        }
        System.gc();

        return tmpResultBitmap;
    }

    /**
     * Scale image by WIDTH
     *
     * @param tmpResultBitmap tmpResultBitmap
     * @param requiredWSize   requiredWSize
     * @return tmpResultBitmap as scaled bitmap
     */
    public static Bitmap scaledByWidth(Bitmap tmpResultBitmap, int requiredWSize) {

        if (tmpResultBitmap==null) return null;

        int tmpPreScaledWidth   = tmpResultBitmap.getWidth();
        int tmpPreScaledHeight  = tmpResultBitmap.getHeight();
        float tmpScaleFactor;

        // requiredWSize must be positive. The height keeps the aspect ratio, e.g. 800 by 600
        // scaled to width 200 gives 200 by 150.
        tmpScaleFactor = (float) tmpPreScaledWidth / (float) requiredWSize;

        int newWidth  = (int) ( (tmpPreScaledWidth / tmpScaleFactor) + 0.5f);
        int newHeight = (int) ( (tmpPreScaledHeight / tmpScaleFactor) + 0.5f);
        Bitmap tmpOldBitmap = tmpResultBitmap;
        tmpResultBitmap = Bitmap.createScaledBitmap(tmpOldBitmap, newWidth, newHeight, true);
        if (tmpResultBitmap != tmpOldBitmap) {
            tmpOldBitmap.recycle();
        }
        System.gc();

        return tmpResultBitmap;
    }

    /**
     * Unfinished: the scaled bitmap is not used and null is always returned.
     */
    public static Bitmap getCropAndScale(final Bitmap pSrc, int pRectWidth, int pRectHeight){

        int tmpSrcWidth  = pSrc.getWidth();
        int tmpSrcHeight = pSrc.getHeight();
        float tmpScaleFactor;

        if (tmpSrcHeight >= tmpSrcWidth) {
            tmpScaleFactor = (float) pRectHeight / (float) tmpSrcHeight;
        } else {
            tmpScaleFactor = (float) pRectWidth / (float) tmpSrcWidth;
        }

        Bitmap.createScaledBitmap(pSrc,
                                  (int) ( (tmpSrcWidth / tmpScaleFactor) + 0.5f),
                                  (int) ((tmpSrcHeight / tmpScaleFactor) + 0.5f),
                                  true);

        return null;
    }
}
