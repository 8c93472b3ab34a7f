/*
 * Callback for error reports carrying any number of untyped parameters.
 */
package p4t.smdg.core.droid.callbacks;

public interface IErrorListener
{
    void onError(Object... params);
}
