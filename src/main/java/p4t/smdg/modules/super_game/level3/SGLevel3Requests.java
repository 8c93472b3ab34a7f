/*
 * Static helpers that build and send level 3 requests. addToTop100 reads per-level points and
 * multipliers for the current user and another user from JSON keyed by user id. It computes both
 * totals, sends their sum with the other user's id through the AMF call "proj.top100.setPair", and
 * returns the two totals. The other helpers each wrap one event name in an SFTransObject addressed
 * to GAME_SERVER and send it through SFInterface with no callback.
 */
package p4t.smdg.modules.super_game.level3;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.server.amf.AmfInterface;
import p4t.smdg.core.framework.server.sf.InfoObject;
import p4t.smdg.core.framework.server.sf.SFInterface;
import p4t.smdg.core.framework.server.sf.SFTransObject;
import p4t.smdg.core.framework.userinfo.UserInfo;
import p4t.smdg.core.framework.userinfo.UserInfoManager;

public class SGLevel3Requests {
    /**
     * pTop100Info must hold an entry for both ids, and each entry needs level1, level2 and level3
     * objects. Numeric fields that are missing read as 0 through optInt.
     */
    protected static int[] addToTop100(String pUserId, JSONObject pTop100Info){
        final UserInfo tmpMyInfo = UserInfoManager.getInstance().getUserInfo();

        JSONObject tmpMyLvl1 = pTop100Info.optJSONObject(tmpMyInfo.mUserID).optJSONObject("level1");
        JSONObject tmpUserLvl1 = pTop100Info.optJSONObject(pUserId).optJSONObject("level1");

        JSONObject tmpMyLvl2 = pTop100Info.optJSONObject(tmpMyInfo.mUserID).optJSONObject("level2");
        JSONObject tmpUserLvl2 = pTop100Info.optJSONObject(pUserId).optJSONObject("level2");

        JSONObject tmpMyLvl3 = pTop100Info.optJSONObject(tmpMyInfo.mUserID).optJSONObject("level3");
        JSONObject tmpUserLvl3 = pTop100Info.optJSONObject(pUserId).optJSONObject("level3");

        int tmpMyLvl3AddMult = tmpMyLvl3.optInt("addMult");
        int tmpUserLvl3AddMult = tmpUserLvl3.optInt("addMult");

        // Levels 1 and 2 count as points times mult, so a missing mult zeroes that level's score.
        int tmpMyLvl1Mult = tmpMyLvl1.optInt("mult");
        int tmpUserLvl1Mult = tmpUserLvl1.optInt("mult");

        int tmpMyLvl2Mult = tmpMyLvl2.optInt("mult");
        int tmpUserLvl2Mult = tmpUserLvl2.optInt("mult");

        int tmpMyLvl1Points = tmpMyLvl1.optInt("points");
        int tmpUserLvl1Points = tmpUserLvl1.optInt("points");

        int tmpMyLvl2Points = tmpMyLvl2.optInt("points");
        int tmpUserLvl2Points = tmpUserLvl2.optInt("points");

        int tmpMyLvl3Points = tmpMyLvl3.optInt("points");
        int tmpUserLvl3Points = tmpUserLvl3.optInt("points");

        // Math.ceil rounds the quotient up, so 25 / 10 gives 3. With addMult
        // 0 the raw points are kept.
        int tmpMyLvl3ScoresToMult = tmpMyLvl3AddMult > 0 ?
                                        (int) Math.ceil((double) tmpMyLvl3Points / tmpMyLvl3AddMult) :
                                        tmpMyLvl3Points;

        int tmpUserLvl3ScoresToMult = tmpUserLvl3AddMult > 0 ?
                                        (int) Math.ceil((double) tmpUserLvl3Points / tmpUserLvl3AddMult) :
                                        tmpUserLvl3Points;

        // For example, 40 points with mult 3 give 120.
        tmpMyLvl1Points *= tmpMyLvl1Mult;
        tmpUserLvl1Points *= tmpUserLvl1Mult;

        tmpMyLvl2Points *= tmpMyLvl2Mult;
        tmpUserLvl2Points *= tmpUserLvl2Mult;

        // Level 3 points end up as whole multiples of addMult. For example, 25 points with addMult
        // 10 become 30, and with addMult 0 the raw points stay.
        tmpMyLvl3Points = tmpMyLvl3ScoresToMult * Math.max(tmpMyLvl3AddMult, 1);
        tmpUserLvl3Points = tmpUserLvl3ScoresToMult * Math.max(tmpUserLvl3AddMult, 1);

        // The returned pair is [my L1 + my L2 + my L3, user L1 + user L2 + user L3]. Only their
        // sum is sent.
        int tmpTotalMyPoints = tmpMyLvl1Points + tmpMyLvl2Points + tmpMyLvl3Points;
        int tmpTotalUserPoints = tmpUserLvl1Points + tmpUserLvl2Points + tmpUserLvl3Points;

        int[] GetReturnValue = new int[2];
        GetReturnValue[0] = tmpTotalMyPoints;
        GetReturnValue[1] = tmpTotalUserPoints;

        // Only the sum and pUserId go to the server. The callbacks just log, and the method does
        // not wait for them.
        AmfInterface.getInstance().requestToServer("proj.top100.setPair", true,
                new IListener() {
                    @Override
                    public void onCall(Object... args) {
                        // Logs the first argument the server passed back.
                        Out._l("", "sm_level3", args[0].toString(),
                                "Requests :: addToTop100() :: " +
                                        "request SET_PAIR send successfully =)");
                    }
                }, new IErrorListener() {
                    @Override
                    public void onError(Object... args) {
                        Out._l("", "sm_level3", "",
                                "Requests :: addToTop100() :: " +
                                        "request SET_PAIR send Unsuccessfully =(");
                    }
                },pUserId, tmpTotalMyPoints +  tmpTotalUserPoints);
        // Returned right away, before the server answers, so the totals are never confirmed by it.
        return GetReturnValue;
    }

    /**
     * Sends an empty info object and registers no response listener.
     */
    protected static void timeCorrection(){
        SFTransObject tmpSIO = new SFTransObject();
        tmpSIO.setEventName("timeCorrection");
        tmpSIO.setRequestType(SFTransObject.GAME_SERVER);
        tmpSIO.setNULLInfoObject();
        SFInterface.getInstance().sendRequest(tmpSIO, null);
    }

    protected static void gameOver(){
        SFTransObject tmpTransObject = new SFTransObject();
        tmpTransObject.setEventName("gameOver");
        tmpTransObject.setRequestType(SFTransObject.GAME_SERVER);
        tmpTransObject.setNULLInfoObject();
        SFInterface.getInstance().sendRequest(tmpTransObject, null);
    }

    protected static void nextStep(JSONObject pExpPoints){
        SFTransObject tmpSIO = new SFTransObject();
        tmpSIO.setEventName("level3NextStep");
        tmpSIO.setRequestType(SFTransObject.GAME_SERVER);
        JSONObject tmpObject = new JSONObject();
        try {
            // The payload is {"expPoints": pExpPoints, "isDemo": false}. If building it fails, the
            // error is printed and the request is still sent.
            tmpObject.put("expPoints", pExpPoints);
            tmpObject.put("isDemo", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tmpSIO.setInfoObject(tmpObject);

        SFInterface.getInstance().sendRequest(tmpSIO, null);
    }

    protected static void result(Object pChoose){
        SFTransObject tmpSIO = new SFTransObject();
        tmpSIO.setEventName("level3Res");
        tmpSIO.setRequestType(SFTransObject.GAME_SERVER);
        // A null choice sends an empty info object. Any other value must be an Integer, or the
        // cast below throws.
        if (pChoose == null) {
            tmpSIO.setNULLInfoObject();
        } else {
            InfoObject tmpObject = new InfoObject();
            tmpObject.setSelectedImgID((Integer) pChoose);
            tmpSIO.setInfoObject(tmpObject.commit());
        }
        SFInterface.getInstance().sendRequest(tmpSIO, null);
    }
}
