/*
 * Reads values from json-lib objects and arrays, turning an explicit JSON null into an empty
 * string, or returning null when the outer object is itself a JSON null.
 */
package p4t.smdg.core.framework.utils;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class SMJsonObject {

    public static String optSafeString(JSONObject json , String key){
        return (JSONNull.getInstance().equals(json.opt(key)))==true ? "" :  json.optString(key);
    }

    public static String optSafeString(JSONArray json , int key){
        return (JSONNull.getInstance().equals(json.opt(key)))==true ? "" :  json.optString(key);
    }

    /**
     * A null JSONObject instance gives null; otherwise optJSONObject supplies the nested object at
     * key.
     */
    public static JSONObject optSafeJsonObject(JSONObject json, String key){
        return (json.isNullObject()) ? null : json.optJSONObject(key);
    }

}
