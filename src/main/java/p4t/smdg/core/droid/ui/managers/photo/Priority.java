/*
 * Three ordered levels; getDefault returns the middle one, TWO.
 */
package p4t.smdg.core.droid.ui.managers.photo;

public enum Priority
{
    ONE, TWO, THREE;

    public static Priority getDefault()
    {
        return TWO;
    }
}
