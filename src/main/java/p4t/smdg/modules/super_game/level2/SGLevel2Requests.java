/*
 * Sends the current stone selection to the game server as a "level2Res" request, without a
 * response handler.
 */
package p4t.smdg.modules.super_game.level2;

import net.sf.json.JSONArray;

import p4t.smdg.core.framework.server.sf.InfoObject;
import p4t.smdg.core.framework.server.sf.SFInterface;
import p4t.smdg.core.framework.server.sf.SFTransObject;

public class SGLevel2Requests {


    /**
     * Called with the whole selection after each pick and again at the time end if it is short.
     */
    protected static void sendChooseResult(JSONArray mChosenGemsArray) {
        SFTransObject tmpSio = new SFTransObject();
        tmpSio.setEventName("level2Res");
        tmpSio.setRequestType(SFTransObject.GAME_SERVER);
        InfoObject tmpInfoObject = new InfoObject();
        tmpInfoObject.setSelectedStonesArr(mChosenGemsArray);
        tmpSio.setInfoObject(tmpInfoObject.commit());
        SFInterface.getInstance().sendRequest(tmpSio, null);
    }
}
