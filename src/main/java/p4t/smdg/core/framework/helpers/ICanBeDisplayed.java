package p4t.smdg.core.framework.helpers;

import p4t.smdg.core.droid.ui.ObjectUI;

/**
 * ICanBeDisplayed class
 * Objects that implements this interface can be displayed
 */
public interface ICanBeDisplayed {

    /**
     * Returns the ObjectUI that displays this object.
     */
    ObjectUI getUI();
}
