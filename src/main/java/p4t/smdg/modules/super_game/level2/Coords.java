/*
 * A mutable pixel position with left and top, both starting at zero.
 */
package p4t.smdg.modules.super_game.level2;

public class Coords
{
    public int mLeft = 0, mTop = 0;
}
