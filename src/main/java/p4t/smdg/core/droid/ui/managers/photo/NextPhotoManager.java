/*
 * Loads bitmaps by URL for image views or plain callers, first from a memory-and-disk cache and
 * otherwise by download, then scales, caches and delivers them. A shared map from view hash (or
 * URL hash) to the URL last requested for it lets every asynchronous step detect that a view was
 * rebound to another image and drop stale results. Lookups run in a CallableAsync background task;
 * a miss falls through to downloadImage, whose loader tasks are grouped by caller hash so
 * abortDownloads can cancel them together. After stopAndDestruct the mIsDead flag turns entry
 * points into no-ops and makes late callbacks recycle their bitmaps.
 */
package p4t.smdg.core.droid.ui.managers.photo;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.ui.managers.BitmapManager;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.IDestructible;

public class NextPhotoManager implements IDestructible
{
    private static final String CACHE_SUBDIR = "p4t_images";
    /**
     * Disk cache limit of 10 MiB, that is 10 * 1024 * 1024 = 10485760 bytes.
     */
    private static final long MAX_CACHE_DISK_SIZE = 10 * 1024 * 1024;
    private static final long TO_BYTES_MULTIPLIER = 1024 * 1024;
    private static final int DEFAULT_CACHE_PART_OF_APP_MEM = 8;

    private static NextPhotoManager mInstance = null;
    /**
     * Evaluated when the class loads, so GeneralInfo must already hold the app context. The memory
     * class is in megabytes: a memory class of 64 gives 64 * 1048576 / 8 = 8388608 bytes, an
     * eighth of the app heap.
     */
    private static final int MAX_CACHE_MEM_SIZE = (int) (TO_BYTES_MULTIPLIER * ((ActivityManager) GeneralInfo.getInstance().getAppContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / DEFAULT_CACHE_PART_OF_APP_MEM);

    /**
     * Loader tasks grouped by caller hash so one caller's downloads can be aborted at once; the
     * map is synchronized, and compound check-then-put updates also lock on it.
     */
    private Map<Integer, List<ImageLoader.ImageTask>> mDownloadTaskStack = null;
    private ImageLoader mImageLoader = null;
    private ImageCacher mImageCacher = null;
    /**
     * Maps a view hash (or URL hash for view-less calls) to the URL most recently requested for
     * it; imageReused compares against this to spot rebound views.
     */
    private Map<Integer, String> mViewCacheMap = null;
    /**
     * Read from pool threads and main-thread callbacks; volatile so in-flight work sees a
     * shutdown.
     */
    private volatile boolean mIsDead = false;

    private NextPhotoManager()
    {
        mDownloadTaskStack = Collections.synchronizedMap(new HashMap<Integer, List<ImageLoader.ImageTask>>());
        mViewCacheMap = Collections.synchronizedMap(new HashMap<Integer, String>());
        initImageLoader();
        initCacher();
    }

    public static NextPhotoManager getInstance()
    {
        // Created lazily; after stopAndDestruct clears the field, the next call builds a fresh
        // manager.
        if (mInstance == null)
            mInstance = new NextPhotoManager();
        return mInstance;
    }

    private void initImageLoader()
    {
        if (!mIsDead)
            mImageLoader = new ImageLoader();
    }

    private void initCacher()
    {
        if (!mIsDead)
        {
            mImageCacher = new ImageCacher();
            mImageCacher.initMemCache(MAX_CACHE_MEM_SIZE);
            mImageCacher.initDiskCache(getDiskCacheDir(), MAX_CACHE_DISK_SIZE);
        }
    }

    private void getBitmapFromHash(final int imageViewHash, final String url, final int height, final int width, final boolean keep, final ITypedListener<Bitmap> listener)
    {
        if (!mIsDead)
        {
            // Recording the URL before the lookup starts makes any older request for the same hash
            // count as reused from now on.
            this.mViewCacheMap.put(imageViewHash, url);
            // Arguments travel as Objects in the order url, height, width, keep, hash;
            // CallableAsync parses them back by position through toString.
            new CallableAsync(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, height, width, keep, imageViewHash);
        }
    }

    private void addTaskToStack(final int callerHash, final ImageLoader.ImageTask task)
    {
        if (!mIsDead && mDownloadTaskStack != null)
        {
            synchronized (mDownloadTaskStack)
            {
                if (mDownloadTaskStack.containsKey(callerHash))
                    mDownloadTaskStack.get(callerHash).add(task);
                else
                {
                    List<ImageLoader.ImageTask> tmpList = new ArrayList<ImageLoader.ImageTask>();
                    tmpList.add(task);
                    mDownloadTaskStack.put(callerHash, tmpList);
                }
            }
        }
    }

    /**
     * The size is chosen in order: explicit height and width when both are positive, else the
     * layout params when both are positive, else the measured size read in a Runnable posted to
     * the view. Layout params of MATCH_PARENT or WRAP_CONTENT are negative, so they fall to the
     * posted path.
     */
    public void getBitmap(final int callerHash, final ImageView imageView, final String url, final int height, final int width
            , final boolean force, final boolean keep, final ITypedListener<Bitmap> listener, final IErrorListener onError)
    {
        if (!mIsDead)
        {
            if (imageView == null)
            {
                if (onError != null)
                    onError.onError("NextPhotoManager :: ImageView is null!!");
                return;
            }

            if (height > 0 && width > 0)
                getBitmap(callerHash, imageView.hashCode(), url, height, width, force, keep, listener, onError);
            else
            {
                final int height1 = imageView.getLayoutParams().height;
                final int width1 = imageView.getLayoutParams().width;
                if (height1 > 0 && width1 > 0)
                    getBitmap(callerHash, imageView.hashCode(), url, height1, width1, force, keep, listener, onError);
                else
                    imageView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getBitmap(callerHash, imageView.hashCode(), url, imageView.getMeasuredHeight(), imageView.getMeasuredWidth(),
                                    force, keep, listener, onError);
                        }
                    });
            }
        }
    }

    public void getBitmap(final int callerHash, final ImageView imageView, final String url, final int height, final int width, final boolean force
            , final ITypedListener<Bitmap> listener, final IErrorListener onError)
    {
        if (!mIsDead)
            getBitmap(callerHash, imageView, url, height, width, force, false, listener, onError);
    }

    public void getBitmap(final int callerHash, final String url, final int height, final int width, final boolean force, final ITypedListener<Bitmap> listener, final IErrorListener onError)
    {
        if (!mIsDead)
            getBitmap(callerHash, url.hashCode(), url, height, width, force, false, listener, onError);
    }

    public void getBitmap(final int callerHash, final String url, final int height, final int width, final boolean force, final boolean keep, final ITypedListener<Bitmap> listener, final IErrorListener onError)
    {
        if (!mIsDead)
            getBitmap(callerHash, url.hashCode(), url, height, width, force, keep, listener, onError);
    }

    private void getBitmap(final int callerHash,final int imageViewHash, final String url, final int height, final int width
            , final boolean force, final boolean keep, final ITypedListener<Bitmap> listener, final IErrorListener onError)
    {
        if (!mIsDead)
        {
            // A bad size is reported, but the cache lookup still runs.
            if ((height <= 0 || width <= 0) && onError != null)
                onError.onError("Wrong parameter : size! ");

            // A non-null bitmap is a cache hit and goes straight to the listener; null (a miss or
            // a lookup error) starts a download with the same size and keep flag.
            this.getBitmapFromHash(imageViewHash, url, height, width, keep, new ITypedListener<Bitmap>()
            {
                @Override
                public void onCall(Bitmap bitmap)
                {
                    // Results for a hash since bound to another URL are dropped without any
                    // callback.
                    if (!imageReused(imageViewHash, url))
                    {
                        if (bitmap != null)
                        {
                            if (listener != null)
                                listener.onCall(bitmap);
                        } else
                            downloadImage(callerHash, imageViewHash, url, height, width, force, keep, listener, onError);
                    }
                }
            });
        }
    }

    public void showImage(final int callerHash, final ImageView imageView, final String url, final boolean force)
    {
        if (!mIsDead)
            showImage(callerHash, imageView, url, 0, 0, force, false, null,  null);
    }

    public void showImageForList(final ImageView imageView, final String url, final boolean force)
    {
        if (!mIsDead)
        {
            // Caller hash built from view and URL in int arithmetic: view hash 10 and URL hash 5
            // give 15 / 2 = 7, and 7 + 0.5f truncates back to 7. imageReused rebuilds this same
            // value when aborting downloads.
            final int tmpHash = (int) ((imageView.hashCode() + url.hashCode()) / 2 + 0.5f);
            showImage(tmpHash, imageView, url, 0, 0, force, false, null,  null);
        }
    }

    public void showImage(final int callerHash, final ImageView imageView, final String url, final boolean force
            , final boolean keep, final IListener listener)
    {
        if (!mIsDead)
            showImage(callerHash, imageView, url, 0, 0, force, keep, listener,  null);
    }

    public void showImage(final int callerHash, final ImageView imageView, final String url, final int height, final int width, final boolean force
            , final boolean keep, final IListener listener, final IErrorListener onError)
    {
        if (!mIsDead)
        {
            Out._l("sm_lv :: NPM :: getView avaCache = " + imageView.hashCode());

            this.getBitmap(callerHash, imageView, url, height, width, force, keep, new ITypedListener<Bitmap>()
            {
                @Override
                public void onCall(Bitmap bitmap)
                {
                    // Delivery after shutdown recycles the bitmap instead of showing it. Otherwise
                    // the bitmap is shown only while the view is still bound to this URL, keyed by
                    // imageView.hashCode() as in the ImageView getBitmap path.
                    if (mIsDead)
                        BitmapManager.recycle(bitmap);
                    else if (!imageReused(imageView.hashCode(), url))
                    {
                        BitmapManager.setImageBitmap(bitmap, imageView);
                        if (listener != null)
                            listener.onCall(bitmap);
                    }
                }
            }, onError);
        }
    }

    private void downloadImage(final int callerHash, final int imageViewHash, final String url, final int height, final int width
            , final boolean force, final boolean keep, final ITypedListener<Bitmap> listener, final IErrorListener onError)
    {
        if (!mIsDead)
        {
            // A zero size is reported through onError, but the download still starts.
            if ((height == 0 || width == 0) && onError != null)
                onError.onError();

            if (mImageLoader != null && !imageReused(imageViewHash, url))
            {
                final ImageLoader.ImageTask tmpTask = mImageLoader.loadAndScale(url, height, width, force, new ImageLoader.ImageLoadEndListener()
                {
                    @Override
                    public void call(final Bitmap bmp)
                    {
                        if (mIsDead)
                            BitmapManager.recycle(bmp);
                        else
                            saveBitmap(url+"_"+height+"_"+width, bmp, keep, new IListener()
                            {
                                @Override
                                public void onCall(Object... objects)
                                {
                                    if (!mIsDead && !imageReused(imageViewHash, url) && listener != null)
                                        listener.onCall(bmp);
                                }
                            });
                    }
                }, new ImageLoader.ImageLoadErrorListener()
                {
                    @Override
                    public void call()
                    {

                        if (!mIsDead && !imageReused(imageViewHash, url) && onError != null)
                            onError.onError();
                    }
                });
                // Registered under callerHash so abortDownloads(callerHash) can later take it back
                // out of the loader.
                addTaskToStack(callerHash, tmpTask);
            }
        }
    }

    private void saveBitmap(final String preHashString, final Bitmap bitmap, final boolean keep, final IListener listener)
    {
        if (!mIsDead)
        {
            // The cache write runs on the thread pool, and onPostExecute then calls the listener
            // on the main thread. Cacher exceptions are logged and swallowed, so the listener is
            // still called after a failed save.
            new AsyncTask()
            {
                @Override
                protected Object doInBackground(Object[] params)
                {
                    if (!mIsDead)
                        try
                        {
                            if (mImageCacher != null)
                                mImageCacher.addBitmapToCache(preHashString, bitmap, keep);
                        } catch (Exception e)
                        {
                            Out.err(e);
                            Out._l("sm_npm :: NextPhotoManager :: ERROR WHILE SAVING INT ASK!");
                        }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o)
                {
                    if (!mIsDead)
                    {
                        super.onPostExecute(o);
                        if (listener != null)
                            listener.onCall();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void abortDownloads(final int callerHash)
    {
        if (!mIsDead && mDownloadTaskStack != null)
        {
            synchronized (mDownloadTaskStack)
            {
                // Only the entry whose key equals callerHash is removed, and its tasks go to the
                // loader for removal. The whole scan holds the map lock, so addTaskToStack cannot
                // insert during it.
                final Iterator<Map.Entry<Integer, List<ImageLoader.ImageTask>>> tmpIterator = this.mDownloadTaskStack.entrySet().iterator();
                while (tmpIterator.hasNext())
                {
                    final Map.Entry<Integer, List<ImageLoader.ImageTask>> tmpEntry = tmpIterator.next();
                    if (tmpEntry.getKey().equals(callerHash))
                    {
                        final List<ImageLoader.ImageTask> tmpList = tmpEntry.getValue();
                        tmpIterator.remove();
                        if (tmpList != null)
                        {
                            Out._l("sm_rt :: NextPhotoManager :: abortDownloads ");
                            mImageLoader.removeTasks(tmpList);
                        } else
                            break;
                    }
                }
            }
        }
    }

    private File getDiskCacheDir()
    {
        if (mIsDead)
            return null;
        else
        {
            final String cachePath;
            // The internal cache dir is used only when external storage is both unmounted and
            // removable; every other case uses the external cache dir.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable())
                cachePath = GeneralInfo.getInstance().getAppContext().getCacheDir().getPath();
            else
                cachePath = GeneralInfo.getInstance().getAppContext().getExternalCacheDir().getPath();
            return new File(cachePath + File.separator + CACHE_SUBDIR);
        }
    }

    private boolean imageReused(final int imageHash, final String url)
    {
        final boolean rez;
        if (!mIsDead)
        {
            // A hash with no recorded URL also counts as reused, so its results are dropped.
            final String tag = this.mViewCacheMap.get(imageHash);
            // The view is reused if it is now bound to another URL; its pending downloads are aborted
            if (tag == null || !tag.equals(url))
            {
                rez = true;
                // Rebuilds the caller hash that showImageForList passes, so downloads started
                // there for this view and URL are aborted; URL hash 5 and view hash 10 give 7.
                final int tmpHash = (int) ((url.hashCode() + imageHash) / 2 + 0.5f);
                this.abortDownloads(tmpHash);
            } else
                rez = false;
        } else
            rez = false;
        return rez;
    }

    /**
     * Background cache lookup that returns null both on a miss and on an error; getBitmap treats
     * either as a reason to download.
     */
    private class CallableAsync extends AsyncTask<Object, Void, Bitmap>
    {
        private ITypedListener<Bitmap> mCallback;

        private CallableAsync(final ITypedListener<Bitmap> callback)
        {
            this.mCallback = callback;
        }

        @Override
        protected Bitmap doInBackground(Object... params)
        {
            Bitmap rez;
            if (mIsDead)
                rez = null;
            else
            {
                final String tmpUrl = params[0].toString();
                final int tmpHeight = Integer.parseInt(params[1].toString());
                final int tmpWidth = Integer.parseInt(params[2].toString());
                final boolean tmpKeep = Boolean.parseBoolean(params[3].toString());
                // Checked both before and after the possibly slow cache read, so a view rebound
                // during the read gets no result.
                if (imageReused(Integer.parseInt(params[4].toString()), tmpUrl))
                {
                    // Cancelling keeps onPostExecute from delivering, so no download fallback is
                    // started for a stale request.
                    this.cancel(true);
                    rez = null;
                } else
                    try
                    {
                        rez = mImageCacher.getBitmapFromCache(tmpUrl+"_"+tmpHeight+"_"+tmpWidth, tmpKeep);

                        if (imageReused(Integer.parseInt(params[4].toString()), tmpUrl))
                        {
                            this.cancel(true);
                            rez = null;
                        }
                    } catch (Exception e)
                    {
                        Out.err(e);
                        rez = null;
                    }
            }
            return rez;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);
            // Cancelled lookups deliver nothing, not even null, so the caller's download fallback
            // does not run for them.
            if (!isCancelled())
                mCallback.onCall(bitmap);
        }
    }

    @Override
    public void stopAndDestruct()
    {
        if (!mIsDead)
        {
            // Set first so that callbacks still in flight see it and recycle or drop their bitmaps
            // instead of touching the cacher, loader and map released below.
            mIsDead = true;

            if (mImageCacher != null)
            {
                mImageCacher.stopAndDestruct();
                mImageCacher = null;
            }

            if (mImageLoader != null)
            {
                mImageLoader.stopAndDestruct();
                mImageLoader = null;
            }

            if (mViewCacheMap != null)
            {
                mViewCacheMap.clear();
                mViewCacheMap = null;
            }

            // Clearing the singleton lets the next getInstance build a new manager.
            mInstance = null;
        }
    }
}
