// Stand-in for sfs2x.client.requests.LoginRequest of the SmartFox 2X client API (not served by any
// Maven registry). Sent as {"a":"login","user":..,"pass":..,"zone":..,"params":{..}}.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import net.sf.json.JSONObject;

public class LoginRequest implements IRequest {
    private final JSONObject mMessage = new JSONObject();

    public LoginRequest(String pUserName, String pPassword, String pZoneName, ISFSObject pParams) {
        mMessage.put("a", "login");
        mMessage.put("user", pUserName);
        mMessage.put("pass", pPassword);
        mMessage.put("zone", pZoneName);
        mMessage.put("params", JSONObject.fromObject(pParams.toJson()));
    }

    @Override
    public String toJson() {
        return mMessage.toString();
    }
}
