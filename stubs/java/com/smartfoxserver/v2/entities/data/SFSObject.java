// Stand-in for com.smartfoxserver.v2.entities.data.SFSObject of the SmartFox 2X client API (not
// served by any Maven registry). It holds its values as a json-lib JSONObject.
package com.smartfoxserver.v2.entities.data;

import net.sf.json.JSONObject;

public class SFSObject implements ISFSObject {
    private final JSONObject mData;

    public SFSObject() {
        this(new JSONObject());
    }

    private SFSObject(JSONObject pData) {
        mData = pData;
    }

    public static SFSObject newFromJsonData(String pJson) {
        return new SFSObject(JSONObject.fromObject(pJson));
    }

    public void putUtfString(String pKey, String pValue) {
        mData.put(pKey, pValue);
    }

    public void putBool(String pKey, boolean pValue) {
        mData.put(pKey, pValue);
    }

    @Override
    public String toJson() {
        return mData.toString();
    }
}
