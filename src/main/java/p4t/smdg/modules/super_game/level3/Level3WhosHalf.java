/*
 * Integer keys for getHalfsCoords' map: 0 for my halves, 1 for the player's.
 */
package p4t.smdg.modules.super_game.level3;

public class Level3WhosHalf {
    public final static int ME = 0;
    public final static int PLAYER = 1;
}
