/*
 * Declares stopAndDestruct, the teardown call that BackStackManager's stack items implement to
 * drop their references.
 */
package p4t.smdg.core.framework.helpers;

public interface IDestructible {

    void stopAndDestruct();
}
