/*
 * Caches bitmaps in memory through LruCacheWrapper and on disk through a DiskLruCache, both keyed
 * by the decimal string of url.hashCode(). initMemCache must run before addBitmapToCache or
 * getBitmapFromCache, because they use mMemCache without a null check. The disk cache opens on an
 * AsyncTask, and every disk step waits on mDiskCacheLock until that task or stopAndDestruct clears
 * mDiskCacheStarting. Reads check memory first, fall back to disk and copy disk hits into memory.
 * Writes go to memory, and to disk as JPEG when no disk entry exists.
 */
package p4t.smdg.core.droid.ui.managers.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jakewharton.disklrucache.DiskLruCache;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.helpers.IDestructible;

/*
 * Memory and disk cache for images.
 */
public class ImageCacher implements IDestructible {

    private DiskLruCache mDiskLruCache = null;
    /**
     * Static, so one lock and its wait/notify are shared by every ImageCacher instance.
     */
    private static final Object mDiskCacheLock = new Object();
    private LruCacheWrapper mMemCache = null;
    /**
     * Starts true; add and get block on mDiskCacheLock until the initDiskCache task or
     * stopAndDestruct sets it false.
     */
    private boolean mDiskCacheStarting = true;
    private int tmCount = 0;
    private boolean mIsDead = false;

    protected void initMemCache(int memMaxSize) {
        this.mMemCache = new LruCacheWrapper(memMaxSize);
    }

    /**
     * Initialize disk cache
     */
    protected void initDiskCache(final File diskCacheDir, final long maxCacheSize) {
        if (!this.mIsDead) {
            // Opening runs off the calling thread; callers learn that it finished through
            // mDiskCacheStarting and notifyAll.
            new AsyncTask<Object, Void, Void>() {
                protected Void doInBackground(Object... params) {
                    // If the cacher died before the task ran, the flag is left as is, because
                    // stopAndDestruct has already cleared it.
                    if (!mIsDead) {
                        synchronized (mDiskCacheLock) {
                            // An open cache is kept; only a missing or closed one is reopened.
                            if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                                if (diskCacheDir != null) {
                                    if (!diskCacheDir.exists()) {
                                        diskCacheDir.mkdirs();
                                    }
                                    // The cache opens only when the directory has more usable
                                    // space than maxCacheSize. Otherwise, or when open throws, no
                                    // disk cache is opened, but the flag is still cleared below.
                                    if (diskCacheDir.getUsableSpace() > maxCacheSize) {
                                        try {
                                            // App version 1 and one value per entry, so every
                                            // entry's data lives at index 0.
                                            mDiskLruCache = DiskLruCache.open(
                                                    diskCacheDir, 1, 1, maxCacheSize);
                                        } catch (final IOException e) {
                                            Out.err(e);
                                        }
                                    }
                                }
                            }
                            mDiskCacheStarting = false; // Finished initialization
                            mDiskCacheLock.notifyAll(); // Wake any waiting threads
                        }
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Add image to the cache
     *
     * @param url
     * @param bitmap
     * @param keep
     */
    protected void addBitmapToCache(String url, Bitmap bitmap, boolean keep) throws Exception {
        if (!mIsDead) {
            if (url != null && bitmap != null) {
                // Derived the same way as in getBitmapFromCache, so a bitmap stored here is found
                // there by the same url.
                final String key = String.valueOf(url.hashCode());
                // Stored in memory before waiting for the disk cache, so a memory hit is possible
                // while the disk cache is still opening.
                this.mMemCache.put(key, bitmap, keep);
                // Also add to disk cache
                synchronized (mDiskCacheLock) {
                    // Wait while disk cache
                    // is started from background thread
                    while (this.mDiskCacheStarting) {
                        try {
                            // An interrupt is swallowed and the loop checks the flag again.
                            mDiskCacheLock.wait();
                        } catch (final InterruptedException e) { }
                    }
                    if (this.mDiskLruCache != null) {
                        OutputStream tmpOut = null;
                        DiskLruCache.Editor tmpEditor = null;
                        try {
                            final DiskLruCache.Snapshot tmpSnapshot = this.mDiskLruCache.get(key);
                            // An existing disk entry is never overwritten; only its snapshot
                            // stream is closed.
                            if (tmpSnapshot == null) {
                                tmpEditor = this.mDiskLruCache.edit(key);
                                if (tmpEditor != null) {
                                    tmpOut = tmpEditor.newOutputStream(0);
                                    // JPEG at quality 100. The edit is committed only when
                                    // compress succeeds, and tmpEditor is then set to null so the
                                    // finally block does not abort it. A failed compress leaves
                                    // tmpEditor set, so the edit is aborted.
                                    if (bitmap.compress(
                                            Bitmap.CompressFormat.JPEG, 100, tmpOut)) {
                                        tmpEditor.commit();
                                        tmpEditor = null;
                                    }
                                    tmpOut.close();
                                }
                            } else {
                                tmpSnapshot.getInputStream(0).close();
                            }
                        } catch (final IOException e) {
                            Out.err(e);
                        } catch (final Exception e) {
                            Out.err(e);
                        } finally {
                            if (tmpOut != null) {
                                try {
                                    tmpOut.close();
                                } catch (final IOException e) {
                                }
                            }
                            if (tmpEditor != null) {
                                try {
                                    tmpEditor.abort();
                                } catch (final IOException e) {
                                }
                            }
                        }
                    }
                }
            } else {
                // A null url or bitmap throws only while alive; after stopAndDestruct the call
                // returns silently.
                throw new Exception("sm_npm :: ImageCacher :: addBitmapToCache url or bitmap is null!");
            }
        }
    }

    /**
     * Get image from the cache
     *
     * @param url
     * @param keep
     * @return cached bitmap, or null if it isn't cached yet!
     */
    protected Bitmap getBitmapFromCache(String url, boolean keep) throws Exception {

        if (!mIsDead) {
            if (url != null) {
                Bitmap tmpBitmap = null;
                final String key = String.valueOf(url.hashCode());
                // A recycled memory bitmap counts as a miss and is looked up on disk.
                if ((tmpBitmap = mMemCache.get(key)) == null || tmpBitmap.isRecycled()) {
                    tmpBitmap = null;
                    synchronized (mDiskCacheLock) {
                        while (this.mDiskCacheStarting) {
                            try {
                                mDiskCacheLock.wait();
                            } catch (final InterruptedException e) {
                            }
                        }
                        if (this.mDiskLruCache != null) {
                            InputStream tmpInputStream = null;
                            try {
                                final DiskLruCache.Snapshot tmpSnapshot = mDiskLruCache.get(key);
                                if (tmpSnapshot != null) {
                                    tmpInputStream = tmpSnapshot.getInputStream(0);
                                    if (tmpInputStream != null) {
                                        final FileDescriptor tmpFileDescriptor =
                                                ((FileInputStream) tmpInputStream).getFD();
                                        // The decoded disk hit is copied into memory with the
                                        // caller's keep flag.
                                        tmpBitmap = decodeSampledBitmapFromDescriptor(tmpFileDescriptor);
                                        this.mMemCache.put(key, tmpBitmap, keep);
                                    }
                                }
                            } catch (final IOException e) {
                                Out.err(e);
                            } finally {
                                if (tmpInputStream != null) {
                                    try {
                                        tmpInputStream.close();
                                    } catch (final IOException e) {
                                    }
                                }
                            }
                        }
                    }
                }
                // Null when neither memory nor disk has the key.
                return tmpBitmap;
            }
            throw new Exception(
                    "sm_npm :: ImageCacher :: addBitmapToCache url  is null!");
        }
        // After stopAndDestruct every lookup returns null.
        return null;
    }

    /**
     * Decode bitmap from known descriptor :)
     *
     * @param fileDescriptor
     *
     * @return Bitmap or null
     */
    private Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor) {

        Bitmap bitmap = null;
        if (!this.mIsDead) {
            final BitmapFactory.Options tmpOptions = new BitmapFactory.Options();

            // The first pass fills only the image bounds in tmpOptions and returns no bitmap.
            tmpOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(
                    fileDescriptor, null, tmpOptions);

            tmpOptions.inSampleSize = 1;
            tmpOptions.inPurgeable = true;
            tmpOptions.inInputShareable = true;
            tmpOptions.inJustDecodeBounds = false;
            // The second pass decodes at full size (sample size 1) in RGB_565, at 2 bytes per
            // pixel instead of 4 for ARGB_8888. A 1000x1000 image takes about 2 MB instead of 4
            // MB.
            tmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeFileDescriptor(
                    fileDescriptor, null, tmpOptions);
        }
        return bitmap;
    }

    @Override
    public void stopAndDestruct() {
        // A second call does nothing. The disk cache is closed while holding mDiskCacheLock, and
        // the memory cache is left as is.
        if (!this.mIsDead) {
            this.mIsDead = true;
            synchronized (mDiskCacheLock) {
                if (this.mDiskLruCache != null) {
                    try {
                        this.mDiskLruCache.close();
                    } catch (final IOException e) {
                    } finally {
                        this.mDiskLruCache = null;
                    }
                }
                // Clearing the flag and notifying frees threads blocked in add or get; they then
                // find mDiskLruCache null and skip the disk.
                this.mDiskCacheStarting = false;
                mDiskCacheLock.notifyAll();
            }
        }
    }
}
