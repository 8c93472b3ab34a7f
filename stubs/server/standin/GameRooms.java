// Stand-in for the super game's rooms on the game's SmartFox server (not reachable here): the game
// requests (sRequestType 2) of "requestFromCL". startGame pairs the player with a waiting player of the
// other gender, or after a short wait with a stand-in partner: the first user of the other gender in
// stubs/data/users.json, who answers each step as the player does (likes back who likes them, picks
// the first 8 of the gems, chooses picture 1). Each step is pushed to the players ("requestFromSV")
// once both have made it, with the shapes the game's listeners read.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public final class GameRooms {
    /** How long a player waits for another before the stand-in partner comes (a test may change it). */
    public static long sPartnerWait = 3000;
    static final long LEVEL2_TIME = 60000;

    private static final Map<String, Room> sRooms = new HashMap<String, Room>();
    /** waiting player -> gender */
    private static final Map<String, Integer> sWaiting = new HashMap<String, Integer>();
    private static final Timer sTimer = new Timer("standin-game-rooms", true);

    private GameRooms() {
    }

    static final class Room {
        final String[] mPlayers;
        final String mStandIn;
        final Set<String> mDone = new HashSet<String>();
        final Map<String, Object> mAnswers = new HashMap<String, Object>();
        JSONArray mGems;
        long mLevel2Start;

        Room(String pFirst, String pSecond, String pStandIn) {
            mPlayers = new String[]{pFirst, pSecond};
            mStandIn = pStandIn;
        }

        String other(String pPlayer) {
            return mPlayers[0].equals(pPlayer) ? mPlayers[1] : mPlayers[0];
        }

        /** Records a player's step (and the stand-in's); true once both have made it. */
        boolean step(String pPlayer, Object pAnswer, Object pStandInAnswer) {
            mDone.add(pPlayer);
            mAnswers.put(pPlayer, pAnswer);
            if (mStandIn != null) {
                mDone.add(mStandIn);
                mAnswers.put(mStandIn, pStandInAnswer);
            }
            if (mDone.size() < 2) return false;
            mDone.clear();
            return true;
        }

        void push(String pEvent, JSONObject pInfo) {
            for (String tmpPlayer : mPlayers) {
                if (!tmpPlayer.equals(mStandIn)) SmartFoxServer.push(tmpPlayer, pEvent, pInfo);
            }
        }

        /**
         * Pushes to each player what the other did, under the other's id: as the whole info when pKey
         * is null, else under pKey beside the fields of pCommon.
         */
        void pushOthers(String pEvent, String pKey, JSONObject pCommon) {
            for (String tmpPlayer : mPlayers) {
                if (tmpPlayer.equals(mStandIn)) continue;
                JSONObject tmpOther = Gate.json(other(tmpPlayer), mAnswers.get(other(tmpPlayer)));
                JSONObject tmpInfo = tmpOther;
                if (pKey != null) {
                    tmpInfo = JSONObject.fromObject(pCommon);
                    tmpInfo.put(pKey, tmpOther);
                }
                SmartFoxServer.push(tmpPlayer, pEvent, tmpInfo);
            }
        }
    }

    /** The stones a stand-in partner picks in the player's room: the first 8 of its gems (empty before level 2). */
    public static synchronized List<Object> standInStones(String pPlayer) {
        Room tmpRoom = sRooms.get(pPlayer);
        return tmpRoom == null || tmpRoom.mGems == null ? new ArrayList<Object>() : new ArrayList<Object>(tmpRoom.mGems.subList(0, 8));
    }

    /** A stand-in partner's points so far: what the level-1 like gives. */
    private static JSONObject standInPoints() {
        return JSONObject.fromObject("{\"level1\":{\"points\":20,\"mult\":1},\"level2\":{\"points\":0,\"mult\":1},"
                + "\"level3\":{\"points\":0,\"mult\":1,\"addMult\":0}}");
    }

    /** Handles a game request of a player; returns the reply for its responder, or null for none. */
    static synchronized String request(final String pPlayer, String pEvent, JSONObject pInfo) {
        final Room tmpRoom = sRooms.get(pPlayer);
        switch (pEvent) {
            case "startGame": {
                stop(pPlayer);
                final int tmpGender = pInfo.optInt("gend");
                for (Map.Entry<String, Integer> tmpWaiting : sWaiting.entrySet()) {
                    if (tmpWaiting.getValue() != tmpGender) {
                        sWaiting.remove(tmpWaiting.getKey());
                        open(new Room(tmpWaiting.getKey(), pPlayer, null));
                        return "OK";
                    }
                }
                sWaiting.put(pPlayer, tmpGender);
                sTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (GameRooms.class) {
                            if (sWaiting.remove(pPlayer) == null) return;
                            String tmpPartner = Gate.firstOfGender(tmpGender == 1 ? 2 : 1);
                            if (tmpPartner != null) open(new Room(pPlayer, tmpPartner, tmpPartner));
                        }
                    }
                }, sPartnerWait);
                return "OK";
            }
            case "stopGame":
                stop(pPlayer);
                return "OK";
            case "timeCorrection":
                SmartFoxServer.push(pPlayer, "timeCorrection", Gate.json("value", 0));
                return null;
            case "gameOver":
                SmartFoxServer.push(pPlayer, "topReady", new JSONObject());
                return null;
            default:
                break;
        }
        if (tmpRoom == null) return null;
        switch (pEvent) {
            case "readyForLevel1":
                if (tmpRoom.step(pPlayer, null, null)) tmpRoom.push("startLevel1", new JSONObject());
                return "OK";
            case "level1Res": {
                String tmpLiked = pInfo.optString("selectedUserID");
                if (tmpRoom.step(pPlayer, tmpLiked, tmpLiked.equals(tmpRoom.mStandIn) ? pPlayer : "")) {
                    JSONObject tmpResult = new JSONObject();
                    for (String tmpPlayer : tmpRoom.mPlayers) tmpResult.put(tmpPlayer, tmpRoom.mAnswers.get(tmpPlayer));
                    tmpRoom.push("endLevel1", tmpResult);
                }
                return null;
            }
            case "readyForLevel2":
                if (tmpRoom.step(pPlayer, pInfo.opt("expPoints"), standInPoints())) {
                    List<Integer> tmpIds = new ArrayList<Integer>();
                    for (int i = 1; i <= 144; i++) tmpIds.add(i);
                    Collections.shuffle(tmpIds);
                    tmpRoom.mGems = JSONArray.fromObject(tmpIds.subList(0, 16));
                    tmpRoom.mLevel2Start = System.currentTimeMillis();
                    tmpRoom.pushOthers("startLevel2", "expPoints", Gate.json("gemIDs", tmpRoom.mGems));
                }
                return null;
            case "level2Res": {
                JSONArray tmpPicks = pInfo.optJSONArray("selectedStonesArr");
                // a player's picks are final at the eighth, or when the level's time is up
                if (tmpPicks != null && tmpPicks.size() < 8 && System.currentTimeMillis() - tmpRoom.mLevel2Start < LEVEL2_TIME) return null;
                if (tmpRoom.step(pPlayer, tmpPicks, JSONArray.fromObject(tmpRoom.mGems.subList(0, 8)))) {
                    tmpRoom.pushOthers("endLevel2", "results", Gate.json("imgIDs", JSONArray.fromObject("[1,2,3]")));
                }
                return null;
            }
            case "level3NextStep":
                if (tmpRoom.step(pPlayer, pInfo.opt("expPoints"), standInPoints())) {
                    tmpRoom.pushOthers("level3NextStep", "expPoints", new JSONObject());
                }
                return null;
            case "level3Res":
                if (tmpRoom.step(pPlayer, pInfo.optInt("selectedImgID"), 1)) {
                    tmpRoom.pushOthers("level3Res", null, null);
                }
                return null;
            default:
                return null;
        }
    }

    private static void open(Room pRoom) {
        for (String tmpPlayer : pRoom.mPlayers) sRooms.put(tmpPlayer, pRoom);
        JSONObject tmpInfo = Gate.json("isTAT", true);
        tmpInfo.put("players", JSONArray.fromObject(pRoom.mPlayers));
        pRoom.push("refreshRoomPlayers", tmpInfo);
    }

    /** The player leaves the queue or room; a partner who plays on is told. */
    static synchronized void stop(String pPlayer) {
        sWaiting.remove(pPlayer);
        Room tmpRoom = sRooms.remove(pPlayer);
        if (tmpRoom == null) return;
        sRooms.remove(tmpRoom.other(pPlayer));
        if (!tmpRoom.other(pPlayer).equals(tmpRoom.mStandIn)) {
            SmartFoxServer.push(tmpRoom.other(pPlayer), "userLeftRoom", Gate.json("players", JSONArray.fromObject(new String[]{pPlayer})));
        }
    }
}
