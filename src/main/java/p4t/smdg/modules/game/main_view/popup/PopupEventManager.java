/*
 * Sends a popup event to the server. sendEventToSv builds a "popUpEvent" request for the IMS
 * server, with the id in T and the type and subtype in the info object. The reply is only logged
 * and never returned to the caller.
 */
package p4t.smdg.modules.game.main_view.popup;

import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.server.sf.Responder;
import p4t.smdg.core.framework.server.sf.SFInterface;
import p4t.smdg.core.framework.server.sf.SFTransObject;

public class PopupEventManager {
    public PopupEventManager()
    {
        super();
    }

    public static void sendEventToSv(String id, int type, String subtype)
    {
        SFTransObject tmpObj = new SFTransObject();
        tmpObj.setT(id);
        tmpObj.setEventName("popUpEvent");
        tmpObj.getOInfoObject().put("type", type);
        tmpObj.getOInfoObject().put("subtype", subtype);
        tmpObj.setRequestType(SFTransObject.IMS_SERVER);
        SFInterface.getInstance().sendRequest(tmpObj, new Responder()
        {
            @Override
            public void onResult(Object... args)
            {
                // Only a non-null first reply argument is logged; an empty or null reply is
                // ignored.
                if (args != null && args.length > 0 && args[0] != null)
                {
                    Out._l("sm_pe :: PopupManager :: onResult = " + args[0].toString());
                }
            }
        });
    }
}
