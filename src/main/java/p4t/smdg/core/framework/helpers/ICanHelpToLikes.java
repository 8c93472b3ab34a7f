/*
 * Declares canShowLike, which lets an object report whether a like can be shown.
 */
package p4t.smdg.core.framework.helpers;

public interface ICanHelpToLikes {

    public boolean canShowLike();
}
