/*
 * Base AsyncTask for database queries. It passes the background result to an optional typed
 * listener once the task has finished. Subclasses supply doInBackground; the listener is set once,
 * in the constructor.
 */
package p4t.smdg.core.droid.db;

import android.os.AsyncTask;

import p4t.smdg.core.droid.callbacks.ITypedListener;

abstract class DBAsyncQuery<A, V, T> extends AsyncTask<A, V, T>
{
/*##########################################################################################################################################*/
    private ITypedListener<T>                  mListener                      = null;
/*##########################################################################################################################################*/

    protected DBAsyncQuery(ITypedListener<T> pListener)
    {
        mListener = pListener;
    }

    @Override
    protected void onPostExecute(T pResult)
    {
        super.onPostExecute(pResult);
        // AsyncTask calls onPostExecute on the main thread, and not at all for a cancelled task;
        // with a null listener the result is dropped.
        if (mListener != null) mListener.onCall(pResult);
    }
}
