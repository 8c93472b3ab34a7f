// Stand-in for sfs2x.client.requests.ExtensionRequest of the SmartFox 2X client API (not served by
// any Maven registry). Sent as {"a":"ext","cmd":..,"params":{..}}.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import net.sf.json.JSONObject;

public class ExtensionRequest implements IRequest {
    private final JSONObject mMessage = new JSONObject();

    public ExtensionRequest(String pCmd, ISFSObject pParams) {
        mMessage.put("a", "ext");
        mMessage.put("cmd", pCmd);
        mMessage.put("params", JSONObject.fromObject(pParams.toJson()));
    }

    @Override
    public String toJson() {
        return mMessage.toString();
    }
}
