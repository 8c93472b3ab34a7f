/*
 * Holds a request or server message as a JSON object with keys such as sEventName, r, s and
 * oInfoObject, and converts it to and from a SmartFox SFSObject through JSON text. Outgoing
 * requests are built with the setters and sent by SFInterface through getSFSObject. Incoming
 * server data is wrapped with the SFSObject constructor.
 */
package p4t.smdg.core.framework.server.sf;

import com.smartfoxserver.v2.entities.data.SFSObject;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.utils.SMJsonObject;

public class SFTransObject {
    /**
     * Request types for setRequestType. SFInterface.clearGameRequestBuffer drops queued
     * GAME_SERVER requests.
     */
    public static int IMS_SERVER = 1;
    public static int GAME_SERVER = 2;

    /**
     * Kept apart from the JSON. An object built from an SFSObject therefore reports 0 here, even
     * if its data holds sRequestType.
     */
    private int mRequestType = 0;

    public SFTransObject() {
        jsonObject = new JSONObject();
    }

    /**
     * Copies the server object through its JSON text, so later changes here do not touch the
     * SFSObject.
     */
    public SFTransObject(SFSObject sfsObject) {
        jsonObject = JSONObject.fromObject(sfsObject.toJson());
    }

    private JSONObject jsonObject;

    public void setEventName(String eventName) {
        jsonObject.put("sEventName", eventName);
    }

    public String getEventName() {
        return SMJsonObject.optSafeString(jsonObject,"sEventName");
    }

    public String getR() {
        return SMJsonObject.optSafeString(jsonObject,"r");
    }

    public String getS() {
        return SMJsonObject.optSafeString(jsonObject,"s");
    }

    public int getRequestType() {
        return mRequestType;
    }

    public void setRequestType(int requestType) {
        mRequestType = requestType;
        jsonObject.put("sRequestType", mRequestType);
    }

    public void setS(String s) {
        jsonObject.put("s", s);
    }

    public void setT(String t) {
        jsonObject.put("t", t);
    }
    public void setR(String r) {
        jsonObject.put("r", r);
    }
    /**
     * Stores an empty info object, since a new InfoObject has no keys.
     */
    public void setNULLInfoObject() {
        try {
            jsonObject.put("oInfoObject", new InfoObject().commit());
        } catch (JSONException e) {
            Out.err(e);
        }
    }

    public void setInfoObject(JSONObject o) {
        jsonObject.put("oInfoObject", o);
    }

    /**
     * If opt finds no JSON object under the key, an empty one is stored first, so callers can add
     * fields to the returned object in place.
     */
    public JSONObject getOInfoObject() {
        if (jsonObject.optJSONObject("oInfoObject") == null )
            setInfoObject(new JSONObject());
        return jsonObject.optJSONObject("oInfoObject");
    }

    public String getOInfoObjectAsString() {
        return SMJsonObject.optSafeString(jsonObject,"oInfoObject");
    }

    public void setOInfoObject(JSONObject oInfoObject) {
        jsonObject.put("oInfoObject", oInfoObject);
    }

    public void setOInfoObjectAsString(String infoObjectString) {
        jsonObject.put("oInfoObject", infoObjectString);
    }

    /**
     * Builds a new SFSObject from the current JSON text on each call, so editing the result does
     * not change this object.
     */
    public SFSObject getSFSObject() {
        return SFSObject.newFromJsonData(jsonObject.toString());
    }
}
