/*
 * Gathers the string names of the super game's remote calls in one place. They cover game start
 * and stop, the ready, start, result and end steps of each level, time correction, room refresh,
 * the top list and game over; the class has no state.
 */
package p4t.smdg.modules.super_game;

public class SGRemoteMethods {

    public static final String START_GAME = "startGame";
    public static final String READY_FOR_LEVEL1 = "readyForLevel1";
    public static final String TIME_CORRECTION = "timeCorrection";

    public static final String STOP_GAME = "stopGame";

    /**
     * The string value here is level1BanStatus, so code that compares by value must use that
     * string.
     */
    public static final String BAN_USER = "level1BanStatus";
    public static final String KISS = "kiss";

    public static final String END_LEVEL1 = "endLevel1";
    public static final String START_LEVEL1 = "startLevel1";

    //Level2
    public static final String START_LEVEL2 = "startLevel2";
    public static final String READY_FOR_LEVEL2 = "readyForLevel2";
    public static final String SEND_CHOOSE_RESULT_LEVEL2 = "level2Res";
    public static final String END_LEVEL2 = "endLevel2";

    public static final String START_FROM_LEVEL2 = "startFromLevel2";
    public static final String LEVEL3_RES = "level3Res";
    public static final String LEVEL3_NEXT_STEP = "level3NextStep";
    public static final String SEND_CHOOSE_RESULT_LEVEL1 = "level1Res";

    public static final String REFRESH_ROOM_PLAYERS = "refreshRoomPlayers";
    public static final String TOP100_READY = "topReady";

    public static final String GAME_OVER = "gameOver";
}
