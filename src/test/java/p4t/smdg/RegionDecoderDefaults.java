package p4t.smdg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

/**
 * For a test class that names this shadow in its config: decodeRegion(rect, null), valid on Android,
 * decodes with default options; Robolectric's legacy shadow reads the options without a null check.
 */
@Implements(BitmapRegionDecoder.class)
public class RegionDecoderDefaults extends ShadowBitmapRegionDecoder {

    @Implementation
    @Override
    protected Bitmap decodeRegion(Rect pRect, BitmapFactory.Options pOptions) {
        return super.decodeRegion(pRect, pOptions != null ? pOptions : new BitmapFactory.Options());
    }
}
