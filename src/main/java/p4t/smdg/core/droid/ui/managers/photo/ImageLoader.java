package p4t.smdg.core.droid.ui.managers.photo;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.ui.managers.BitmapManager;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.helpers.IDestructible;

/**
 * Class is asynchronous task executor.
 * Class executes tasks in FIFO style.
 */
public class ImageLoader implements IDestructible {

    public interface ImageLoadErrorListener {
        void call();
    }
    public interface ImageLoadEndListener {
        void call(Bitmap bitmap);
    }

    private List<ImageTask> mTasks = null;

    private ImageTask mCurrentTask = null;

    private boolean mIsDead = false;

    public ImageLoader() {
        mTasks = Collections.synchronizedList(new ArrayList<ImageTask>());
    }

    /**
     * Main start function. Task adds to queue.
     *
     * @param pThumbnailUrl URL
     * @param scaledHSize height for output bitmap
     * @param scaledWSize width for output bitmap
     * @param onOK ImageLoadEndListener
     * @param onErr ImageLoadErrorListener
     * @param isForceLoad flag 'force load' will put this task in begin of queue.
     */
    public synchronized ImageTask loadAndScale(final String pThumbnailUrl,
                            final int scaledHSize, final int scaledWSize, final boolean isForceLoad,
                            final ImageLoadEndListener onOK, final ImageLoadErrorListener onErr) {

        ImageTask tmpImageTask = null;
        // After stopAndDestruct nothing is queued and null is returned, so callers must handle
        // null.
        if (mIsDead) {
            return tmpImageTask; // ----------- RETURN HERE ------------------------
        }

        // The finish listener runs on the main thread after the task completes or is cancelled.
        // Only the running task clears mCurrentTask (a task cancelled earlier was already replaced
        // by cancelCurrentTask), then removeTask ends in check(), which starts the next queued task.
        tmpImageTask = new ImageTask(pThumbnailUrl, scaledHSize, scaledWSize, onOK, onErr, new ITypedListener<ImageTask>() {
                @Override
                public void onCall(ImageTask tmpImageTaskFin) {
                    if (!mIsDead) {
                        if (mCurrentTask == tmpImageTaskFin) {
                            mCurrentTask = null;
                        }
                        removeTask(tmpImageTaskFin);
                    }
                }
            });

        // Force load puts the task at the head of the queue; it does not interrupt the task
        // already running.
        if (isForceLoad) {
            mTasks.add(0, tmpImageTask);
        } else {
            mTasks.add(tmpImageTask);
        }
        check();

        return tmpImageTask;
    }

    /**
     * Prepare the next task from queue.
     * If current task is null and the next task exist - start this task and clear it from queue;
     * else - do nothing.
     */
    private synchronized void check() {
        if (mIsDead) {
            return;
        }

        // At most one task runs at a time, even though the executor is a thread pool; the next one
        // starts only after the finish listener clears mCurrentTask.
        if (mCurrentTask == null
                && mTasks != null
                && mTasks.size() > 0) {
            // Starting a task takes it out of the queue, so mTasks holds only waiting tasks and
            // the running one is reachable only through mCurrentTask.
            ImageTask tmpImageTask = mTasks.remove(0);
            mCurrentTask = tmpImageTask;
            // AsyncTask requires this call on the main thread, so loadAndScale and removeTasks
            // must be called there.
            mCurrentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Cancel current task.
     *
     * @param pImageTask ImageTask
     */
    protected synchronized void cancelCurrentTask(ImageTask pImageTask) {
        if(     mCurrentTask != null
                && mCurrentTask.equals(pImageTask) ) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }
    }

    /**
     * Allow to remove task from queue
     *
     * @param pImageTaskFin ImageTask
     */
    protected synchronized void removeTask(ImageTask pImageTaskFin) {
        if (mIsDead) {
            return;
        }

        List<ImageTask> tmpList = new ArrayList<>(1);
        tmpList.add(pImageTaskFin);
        removeTasks(tmpList);
    }

    /**
     * Method to remove tasks from queue.
     * After, check() function will be called.
     *
     * @param tasks Collection<ImageTask>
     */
    protected synchronized void removeTasks(Collection<ImageTask> tasks) {
        if (mIsDead) {
            return;
        }

        for (ImageTask tmpToRemove : tasks) {
            if ( mTasks.contains(tmpToRemove)
                 &&  !tmpToRemove.isCancelled() ) {
                if (tmpToRemove.getStatus() != AsyncTask.Status.FINISHED) {
                    tmpToRemove.cancel(true);
                    mTasks.remove(tmpToRemove);
                }
            }

            // This runs for every task, queued or not, because the running task is no longer in
            // mTasks.
            cancelCurrentTask(tmpToRemove);
        }
        // The passed collection is emptied, so callers must not hand in a list they still need.
        tasks.clear();

        check();
    }

    /**
     * Clear and null pointers to queue.
     */
    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;

            cancelCurrentTask(mCurrentTask);

            if (mTasks != null) {
                for (ImageTask tmpToRemove : new ArrayList<>(mTasks)) {
                    tmpToRemove.cancel(true);
                }
                mTasks.clear();
                mTasks = null;
            }
        }
    }

    /**
     * Basic class for task.
     */
    public static class ImageTask extends AsyncTask<Object, Void, Bitmap>{

        // Shared lock: input streams of all tasks are opened one at a time
        private static Object mLock = new Object();

        private ImageLoadEndListener mListener  = null;
        private ImageLoadErrorListener mErrListener  = null;
        private ITypedListener<ImageTask> mFinishListener  = null;

        private String mUrl    = null;
        private int mHeight    = 0;
        private int mWidht     = 0;

        int tmpHash = 0;

        /**
         * Constructor: forming task
         *
         * @param pUrl URL
         * @param scaledHSize height for output bitmap
         * @param scaledWSize width for output bitmap
         * @param onOK ImageLoadEndListener
         * @param onErr ImageLoadErrorListener
         * @param finishListener ITypedListener<ImageTask>
         */
        public ImageTask(String pUrl, int scaledHSize, int scaledWSize,
                         ImageLoadEndListener onOK, ImageLoadErrorListener onErr,
                         ITypedListener<ImageTask> finishListener) {
            this.mListener = onOK;
            this.mErrListener = onErr;
            this.mFinishListener = finishListener;

            this.mUrl       = pUrl;
            this.mHeight    = scaledHSize;
            this.mWidht     = scaledWSize;

            // The hash only tags log messages; with logging off it stays 0.
            if (StartupVars.WRITE_LOG) {
                tmpHash = (mUrl + "_" + mHeight + "_" + mWidht).hashCode();
            }
        }

        @Override
        protected Bitmap doInBackground(Object... params) {

            Bitmap tmpBmp = null;
            InputStream tmpInputStream = null;

            try {
                URL                  tmpUrl        = new URL(mUrl);
                HttpURLConnection    tmpConnection = (HttpURLConnection) tmpUrl.openConnection();
                tmpConnection.setRequestMethod("GET");
                tmpConnection.setDoInput(true);

                // Values are in milliseconds: 150 s to read, 30 s to connect.
                tmpConnection.setReadTimeout(150000);
                tmpConnection.setConnectTimeout(30000);

                tmpConnection.connect();

                // Any status other than 200 fails, including other 2xx codes.
                if (tmpConnection.getResponseCode() != 200) {
                    // not OK - finish
                    tmpConnection.disconnect();
                    throw new Exception("sm_az Cause HTTP status != OK; " + "hash = " + tmpHash);
                } else {
                    // get data from input stream
                    synchronized(mLock) {
                        tmpInputStream = tmpConnection.getInputStream();
                    }

                    // if task should stop - finish
                    if (isCancelled()) {
                        throw new Exception("sm_az Cause task is cancelled by user; " + "hash = " + tmpHash);
                    }

                    // The decode step also closes the stream; the close below covers failures that
                    // happen before it.
                    tmpBmp = ImageScaling.decodeSampledBitmapFromResourceMemOpt(tmpInputStream, mHeight, mWidht);

                    // if task should stop - finish
                    if (isCancelled()) {
                        throw new Exception("sm_az Cause task is cancelled by user; " + "hash = " + tmpHash);
                    }

                    tmpBmp = ImageScaling.scaleExactlySizeBitmap(tmpBmp, mHeight, mWidht, ImageScaling.MINIMUM_SCALE_FACTOR);
                }

            } catch (Exception e) {
                Out.err(e);
                // in error case - clear bitmap from memory
                BitmapManager.recycle(tmpBmp);
                return null;

            } finally {

                if(tmpInputStream != null) {
                    try {
                        tmpInputStream.close();
                    } catch (IOException e) {
                        Out.err(e);
                    }
                }
            }

            return tmpBmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // A cancelled task calls neither listener, and its bitmap is released.
            if (!isCancelled()) {
                if(bitmap!=null) {
                    if(mListener != null) {
                        mListener.call(bitmap);
                    }
                } else {
                    if (mErrListener != null) {
                        mErrListener.call();
                    }
                }
            } else {
                // in cancelled case - also clear bitmap from memory
                BitmapManager.recycle(bitmap);
            }

            // This must run in both outcomes (here and in onCancelled), or the loader never
            // advances; mFinishListener must not be null.
            mFinishListener.onCall(this);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            mFinishListener.onCall(this);
        }
    }

}
