/*
 * Builds the SmartFox login parameters: the user ID, the auth key and the isFirst flag. For the
 * one platform prefix listed in the switch, those three are sent alone. Any other prefix also
 * sends isMobile as true.
 */
package p4t.smdg.core.framework.server.sf;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.modules.auth.AuthManager;

public class SFObjectHelper {
    public static ISFSObject getCredObject(boolean isFirst) {
        SFSObject tmpObj = new SFSObject();
        switch (AuthManager.PLATFORM_PREFIX) {
            case "0xE00000000000000L": {
                tmpObj.putUtfString("auth_key", AuthManager.AUTH_KEY);
                tmpObj.putBool("isFirst", isFirst);
                tmpObj.putUtfString("userID", GeneralInfo.getInstance().getUserID());
            } break;

            default: {
                tmpObj.putUtfString("userID", GeneralInfo.getInstance().getUserID());
                tmpObj.putUtfString("auth_key", AuthManager.AUTH_KEY);
                tmpObj.putBool("isFirst", isFirst);
                tmpObj.putBool("isMobile", true);
            } break;
        }
        return tmpObj;
    }
}
