/*
 * Keeps the super game's score state in two JSON tables, one for this player and one for the
 * partner. Each table has level1 to level3 entries holding points and a multiplier, and level3
 * also holds an extra multiplier. addPoints updates only this player's table and returns the
 * weighted total. The partner table is replaced whole through its setter, and
 * calculateAwardPosition turns level3's extra multiplier into a table index. After
 * stopAndDestruct, addPoints and the partner setters no longer change state.
 */
package p4t.smdg.modules.super_game;

import net.sf.json.JSONObject;

import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.userinfo.UserInfo;

public class SGInfo implements IDestructible {

    public static final int MY_POINTS = 0;
    public static final int PARTNER_POINTS = 1;

    public static final String MULT = "mult";
    public static final String ADD_MULT = "addMult";

    private JSONObject points;
    private JSONObject partnerPoints;
    private UserInfo mPartnerInfo = null;
    private boolean mIsGameStarted = false;

    private boolean mIsDead = false;

    /**
     * Ascending thresholds scanned by calculateAwardPosition; the table's length caps the returned
     * index at 9.
     */
    private int[] DESCRIPTION_TABLE = {0, 1, 4, 9, 16, 25, 36, 49, 64, 81};

    public SGInfo() {
        if (!mIsDead) {
            initPoints();
        }
    }

    /**
     * Both tables start each level with 0 points and multiplier 1, and level3 also with addMult 0;
     * addPoints relies on these keys existing.
     */
    private void initPoints() {
        if (!mIsDead) {
            points = new JSONObject();

            JSONObject tmpLevel1 = new JSONObject();
            tmpLevel1.put("points", 0);
            tmpLevel1.put(MULT, 1);
            points.put("level1", tmpLevel1);

            JSONObject tmpLevel2 = new JSONObject();
            tmpLevel2.put("points", 0);
            tmpLevel2.put(MULT, 1);
            points.put("level2", tmpLevel2);

            JSONObject tmpLevel3 = new JSONObject();
            tmpLevel3.put("points", 0);
            tmpLevel3.put(MULT, 1);
            tmpLevel3.put(ADD_MULT, 0);
            points.put("level3", tmpLevel3);

            partnerPoints = new JSONObject();

            JSONObject tmpLevel11 = new JSONObject();
            tmpLevel11.put("points", 0);
            tmpLevel11.put(MULT, 1);
            partnerPoints.put("level1", tmpLevel11);

            JSONObject tmpLevel21 = new JSONObject();
            tmpLevel21.put("points", 0);
            tmpLevel21.put(MULT, 1);
            partnerPoints.put("level2", tmpLevel21);

            JSONObject tmpLevel31 = new JSONObject();
            tmpLevel31.put("points", 0);
            tmpLevel31.put(MULT, 1);
            tmpLevel31.put(ADD_MULT, 0);
            partnerPoints.put("level3", tmpLevel31);
        }
    }

    /**
     * Passing -1 for both multipliers adds points and leaves the stored multipliers unchanged.
     */
    public int addPoints(int points, int level) {
        return mIsDead ? 0 : addPoints(points, level, -1, -1);
    }

    public int addPoints(int points, int level, int multiplier) {
        return mIsDead ? 0 : addPoints(points, level, multiplier, -1);
    }

    /**
     * level must be 1, 2 or 3, since the level entry is used without a null check. Negative points
     * count as 0. multiplier replaces mult when it is 0 or more, and addMultiplier replaces
     * addMult only when positive, so addMult cannot be set back to 0 here. Example: level1 at 10
     * points × 1 and level2 at 5 points × 2 gives 20. Returns 0 after destruction.
     */
    public int addPoints(int addedPoints, int level, int multiplier, int addMultiplier) {
        int tmpResultPointsNumber = 0;

        if (!mIsDead) {
            int safePoints = addedPoints < 0 ? 0 : addedPoints;
            JSONObject tmpLevel = points.optJSONObject("level" + level);
            tmpLevel.put("points", tmpLevel.optInt("points") + safePoints);

            if (multiplier > -1) tmpLevel.put(MULT, multiplier);
            if (addMultiplier > 0) tmpLevel.put(ADD_MULT, addMultiplier);

            tmpResultPointsNumber = 0;

            for (int levelIndex = 1; levelIndex < 4; levelIndex++) {
                if (points.optJSONObject("level" + levelIndex) != null) {
                    int tmpLevelPoints = points.optJSONObject("level" + levelIndex).optInt("points");

                    if (tmpLevelPoints > 0) {
                        tmpResultPointsNumber += points.optJSONObject("level" + levelIndex).optInt(MULT) * tmpLevelPoints;
                    }
                }
            }
        }

        return tmpResultPointsNumber;
    }

    public JSONObject getPartnerPoints() {
        return partnerPoints;
    }

    /**
     * The given object is stored as passed and replaces the whole partner table; after destruction
     * the call is ignored.
     */
    public void setPartnerPoints(JSONObject pointsObj) {
        if (!mIsDead) {
            partnerPoints = pointsObj;
        }
    }

    public JSONObject getPoints() {
        return points;
    }

    public UserInfo getPartnerInfo() {
        return mPartnerInfo;
    }

    public void setPartnerInfo(UserInfo mPartnerInfo) {
        if (!mIsDead) {
            this.mPartnerInfo = mPartnerInfo;
        }
    }

    public void setGameStarted(boolean gameStarted) {
        mIsGameStarted = gameStarted;
    }

    public boolean isGameStarted() {
        return mIsGameStarted;
    }

    /**
     * Returns the index of the last threshold not above level3's addMult, floored at 0. Example:
     * addMult 5 passes 4 at index 2 and stops at 9, giving 2. A value of 81 or more gives 9, and a
     * value below 0 gives 0. The tables must still exist.
     */
    public int calculateAwardPosition() {
        int tmpMult = getPoints().optJSONObject("level3").optInt(ADD_MULT);
        int i;
        for (i = 0; i < DESCRIPTION_TABLE.length; i++) {
            if (tmpMult < DESCRIPTION_TABLE[i]) {
                i = i > 0 ? i - 1 : 0;
                return i;
            } else if (i == DESCRIPTION_TABLE.length - 1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * clear() empties the tables before the references are dropped, so a caller still holding an
     * object from getPoints or getPartnerPoints sees it empty.
     */
    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;

            mPartnerInfo = null;

            if (partnerPoints != null) {
                partnerPoints.clear();
                partnerPoints = null;
            }

            if (points != null) {
                points.clear();
                points = null;
            }
        }
    }

}
