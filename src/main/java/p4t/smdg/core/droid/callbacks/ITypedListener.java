/*
 * Callback receiving a single result of type T, used for database queries.
 */
package p4t.smdg.core.droid.callbacks;

public interface ITypedListener<T>
{
    public void onCall(T anObject);
}
