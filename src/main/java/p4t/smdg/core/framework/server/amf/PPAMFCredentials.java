/*
 * Builds a credentials object whose content depends on the platform prefix. One prefix fills u
 * with the user ID and p with the auth key. Another prefix returns null, and any other prefix
 * yields an object with all fields null.
 */
package p4t.smdg.core.framework.server.amf;

import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.modules.auth.AuthManager;

public class PPAMFCredentials {
	public static Object getCredentialsObject() {
		// field names form the serialized credentials object
		class TmpCredObject {
			private String u = null;
			private Object p = null;
			private Object a = null;
		}
		
		TmpCredObject tmpCredObject = new TmpCredObject();
		
		if (AuthManager.PLATFORM_PREFIX.equalsIgnoreCase("0xC00000000000000L")) {
			tmpCredObject.u = GeneralInfo.getInstance().getUserID();
			tmpCredObject.p = AuthManager.AUTH_KEY;
		} else if (AuthManager.PLATFORM_PREFIX.equalsIgnoreCase("0xE00000000000000L")) {
			tmpCredObject = null;
		}
	
		return tmpCredObject;
	}
}
