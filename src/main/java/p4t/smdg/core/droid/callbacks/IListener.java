/*
 * General callback taking any number of untyped arguments, such as alerts.
 */
package p4t.smdg.core.droid.callbacks;

public interface IListener
{
    void onCall(Object... params);
}
