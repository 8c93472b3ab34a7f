/*
 * Base type for the partner-specific purchase helpers returned by PurchaseHelpersFactory. It fixes
 * the purchase-flow methods and gives subclasses a dead flag and an error listener field.
 */
package p4t.smdg.core.framework.money.purchases;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.framework.helpers.IDestructible;

public abstract class AbstractPurchaseHelper implements IDestructible{
    protected boolean mIsDead = false;
    protected IErrorListener mErrorListener = null;

    public abstract void startPurchase(Object ... args);
    public abstract void onPurchaseResult(Object ... args);
    public abstract void setErrorListener(IErrorListener errorListener);
    public abstract void showError();

}
