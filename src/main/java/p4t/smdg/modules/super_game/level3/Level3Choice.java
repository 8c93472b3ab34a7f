/*
 * Integer codes for the two image choices: left is 0, right is 1.
 */
package p4t.smdg.modules.super_game.level3;

public class Level3Choice {
    public final static int LEFT = 0;
    public final static int RIGHT = 1;
}
