/*
 * Caches bitmaps by string key in an LruCache sized by bytes, plus a separate map for bitmaps put
 * with keep set. When the LRU cache drops an entry without replacing it, the bitmap is recycled
 * unless its key is in the keep map, and get falls back to that map on an LRU miss.
 */
package p4t.smdg.core.droid.ui.managers.photo;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.LinkedHashMap;

import p4t.smdg.core.droid.utils.Out;

/**
 * Simple wrapper around LruCache; bitmaps put with "keep" are not recycled on removal
 */
public class LruCacheWrapper {

    LruCache<String, Bitmap> mLruCache = null;

    private final LinkedHashMap<String, Bitmap> keepMap = new LinkedHashMap<>();

    protected LruCacheWrapper(int maxSize) {

        mLruCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // maxSize is therefore a byte budget.
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // newValue is null on eviction or removal, not on a put under the same key; the
                // keep test is by key.
                if (newValue == null && !keepMap.containsKey(key)) {
                    Out._l("sm_im :: LruCacheWrapper :: entryRemoved recycle!");
                    // Recycle if not "keep" and not replaced
                    if ((oldValue != null) && (!oldValue.isRecycled())) {
                        oldValue.recycle();
                    }
                }
            }
        };
    }

    public void put(String key, Bitmap bitmap, boolean keep) {

        synchronized (this) {
            if (keep) {
                // The keep map is filled before the LRU put, so a bitmap larger than maxSize,
                // evicted by its own put, is not recycled.
                keepMap.put(key, bitmap);
            }
        }

        mLruCache.put(key, bitmap);
    }

    public Bitmap get(String key) {

        Bitmap mapValue = mLruCache.get(key);

        synchronized (this) {
            if (mapValue == null) {
                // Kept bitmaps stay reachable after the LRU cache evicts them.
                mapValue = keepMap.get(key);
            }
        }
        return mapValue;
    }
}
