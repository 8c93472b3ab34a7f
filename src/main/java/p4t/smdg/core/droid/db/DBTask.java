package p4t.smdg.core.droid.db;

import android.os.AsyncTask;

import p4t.smdg.core.droid.callbacks.ITypedListener;

/**
 * Runs a database job in the background; changing jobs run one after another
 */
abstract class DBTask<T> {

    // region Members

    private DBTask.QUERY_TYPE mQueryType = DBTask.QUERY_TYPE.READ;

    // endregion

    // region Methods and Classes

    public static enum QUERY_TYPE {
        READ, CHANGE
    }

    /**
     * The job starts as soon as the object is constructed.
     */
    protected DBTask(DBTask.QUERY_TYPE query_type) {
        mQueryType = query_type;
        execute(null);
    }

    protected DBTask(DBTask.QUERY_TYPE query_type, ITypedListener<T> listener) {
        mQueryType = query_type;
        execute(listener);
    }

    private void execute(ITypedListener<T> listener) {
        // CHANGE jobs run one at a time, in submission order, on SERIAL_EXECUTOR. READ jobs run on
        // the thread pool and may overlap with writes.
        new DBAsyncQuery<Void, Void, T>(listener) {
            @Override
            protected T doInBackground(Void... params) {
                return doJob();
            }
        }.executeOnExecutor(mQueryType == QUERY_TYPE.CHANGE ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    public abstract T doJob();

    //endregion

}
