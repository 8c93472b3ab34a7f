/*
 * Builds the JSON info payload of a request. Each setter writes one key into a single JSONObject,
 * replacing any earlier value under that key, and commit hands that object to the caller, for
 * example as an oInfoObject in SFTransObject.
 */
package p4t.smdg.core.framework.server.sf;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class InfoObject {
    private JSONObject jsonObject = null;

    private JSONObject expPoints = null;
    public InfoObject() {
        jsonObject = new JSONObject();
    }

    public void setMsgTime(long msgTime) {
        jsonObject.put("msgTime", msgTime);
    }

    public void setUserID(String userID) {
        jsonObject.put("userID", userID);
    }

    public void setMessage(String message) {
        jsonObject.put("message", message);
    }

    public void setSelectedUserID(String selectedUserID) {
        jsonObject.put("selectedUserID", selectedUserID);
    }

    public void setType(int type) {
        jsonObject.put("type", type);
    }

    public void setCiID(String ciID){
        jsonObject.put("ciID", ciID);
    }

    /**
     * The value is stored under the key coID.
     */
    public void setCoiID(String coID){
        jsonObject.put("coID", coID);
    }

    public void setAge(int age) {
        jsonObject.put("age", age);
    }

    /**
     * The value is stored under the key gend.
     */
    public void setGender(int gender) {
        jsonObject.put("gend", gender);
    }

    public void setLat(String lat) {
        jsonObject.put("lat", lat);
    }

    public void setLon(String lon) {
        jsonObject.put("lon", lon);
    }

    public void setReID(String reID) {
        jsonObject.put("reID", reID);
    }

    public void setIsTAT(boolean isTAT) {
        jsonObject.put("isTAT", isTAT);
    }

    /**
     * Returns the internal object itself, not a copy, so setters called after commit still change
     * what the caller holds.
     */
    public JSONObject commit() {
        return jsonObject;
    }

    public void setLang(String lang) {
        jsonObject.put("lang", lang);
    }

    public void setExpPoints(JSONObject expPoints) {
        jsonObject.put("expPoints", expPoints);
    }

    public void setSelectedStonesArr(JSONArray selectedStonesArr) {
        jsonObject.put("selectedStonesArr", selectedStonesArr);
    }

    public void setSelectedImgID(int choose) {
        jsonObject.put("selectedImgID", choose);
    }
}
