/*
 * Builds and sends the game-server requests for the level flow through the shared SFInterface
 * singleton. Each method creates a new SFTransObject, sets its event name, marks it for the game
 * server, and attaches an InfoObject payload, an explicit null payload, or no payload at all.
 * Replies reach the caller only through the Responder passed to sendRequest, and methods that pass
 * null ignore them. Most methods log the serialized request after sending it. Only sendLevelResult
 * catches its own exceptions.
 */
package p4t.smdg.modules.super_game.level1;

import net.sf.json.JSONObject;

import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.server.sf.InfoObject;
import p4t.smdg.core.framework.server.sf.Responder;
import p4t.smdg.core.framework.server.sf.SFInterface;
import p4t.smdg.core.framework.server.sf.SFTransObject;
import p4t.smdg.core.framework.userinfo.UserInfo;

public class SGLevel1Requests
{
    /**
     * Sends the level 1 result to the game server
     */
    public static void sendLevelResult(Object data)
    {
        // Any exception from building, sending or serializing is logged through Out.err and
        // swallowed, so the caller never sees a failure.
        try
        {
            SFTransObject sto = new SFTransObject();
            sto.setEventName("level1Res");
            sto.setRequestType(SFTransObject.GAME_SERVER);
            // A null result still sends the event, with an explicit empty payload instead of a
            // selected id.
            if(data == null)
            {
                sto.setNULLInfoObject();
            }
            else
            {
                InfoObject object = new InfoObject();
                // The result travels as text in the selected-user-id field, whatever its type; for
                // example, Integer 3 is sent as "3".
                object.setSelectedUserID(data.toString());
                sto.setInfoObject(object.commit());
            }
            SFInterface.getInstance().sendRequest(sto, null);
            // The request is logged as JSON only after sendRequest returns, so a send exception
            // skips the log.
            Out._l("sm_level1", sto.getSFSObject().toJson().toString(), "Requests :: initButtons() :: SFTransObject");
        }
        catch(Exception e)
        {
            Out.err(e);
        }
    }

    public static void sendStartGame(UserInfo myInfo)
    {
        // The default handler only logs; it never fails on a short or empty reply.
        sendStartGame(myInfo, new Responder()
        {
            @Override
            public void onResult(Object... args)
            {
                // The server's message description is read from args[1]. If it is absent or null,
                // the reply is logged as OK.
                if(args == null || args.length <= 1 || args[1] == null)
                    Out._l("sm_level1 :: SGLevel1Requests :: onResult OK");
                else
                    Out._l("sm_level1 :: SGLevel1Requests :: onResult  = " + args[1].toString());
            }
        });//returns a message description from the Server
    }

    /**
     * Sends the user's profile data (age, location, gender) to start the game
     */
    public static void sendStartGame(UserInfo myInfo, Responder startOkHandler)
    {
        //  --- FORM OBJECT  ---
        SFTransObject sto = new SFTransObject();
        sto.setEventName("startGame");
        sto.setRequestType(SFTransObject.GAME_SERVER);
        InfoObject tmpInfoObject = new InfoObject();
        // myInfo must be non-null. Its fields are copied when the call is made, so later changes
        // to myInfo are not sent.
        tmpInfoObject.setAge(myInfo.mAge);
        tmpInfoObject.setCiID(myInfo.mCity);
        tmpInfoObject.setCoiID(myInfo.mCountry);
        tmpInfoObject.setGender(myInfo.mGender);
        tmpInfoObject.setLat(myInfo.mLatitude);
        tmpInfoObject.setLon(myInfo.mLongitude);
        tmpInfoObject.setReID(myInfo.mRegion);
        // This flag is set to true on every start request.
        tmpInfoObject.setIsTAT(true);

        sto.setInfoObject(tmpInfoObject.commit());
        SFInterface.getInstance().sendRequest(sto, startOkHandler);
        Out._l("sm_level1", sto.getSFSObject().toString(), "RequestHelper :: sendStartGame() :: SFTransObject");
    }

    public static void sendReadyForLevel1()
    {
        SFTransObject sto = new SFTransObject();
        sto.setEventName("readyForLevel1");
        sto.setRequestType(SFTransObject.GAME_SERVER);
        // The event carries no data, so the payload is explicitly null.
        sto.setNULLInfoObject();
        SFInterface.getInstance().sendRequest(sto, new Responder()
        {
            @Override
            public void onResult(Object... args)
            {
                // This assumes the reply has at least one argument; a null or empty args array
                // throws inside the callback.
                Out._l("", "sm_level1", args[0].toString(), "RequestHelper :: sendReadyForLevel1() :: response");
            }
        });
        Out._l("", "sm_level1", sto.getSFSObject().toString(), "RequestHelper :: sendReadyForLevel1() :: SFTransObject");
    }

    public static void sendReadyForLevel2(JSONObject points)
    {
        Out.logEnterToFunction("", "sm_level1", "RequestHelper :: sendReadyForLevel2()");
        SFTransObject sto = new SFTransObject();
        sto.setEventName("readyForLevel2");
        sto.setRequestType(SFTransObject.GAME_SERVER);
        InfoObject tmpInfoObject = new InfoObject();
        // The whole points object is placed into the payload.
        tmpInfoObject.setExpPoints(points);
        sto.setInfoObject(tmpInfoObject.commit());
        // No responder is passed, and the request is not logged; only entry into the method is
        // logged.
        SFInterface.getInstance().sendRequest(sto, null);
    }

    /**
     * Game server time correction request
     */
    public static void sendTimeCorrectionRequest()
    {
        SFTransObject sto = new SFTransObject();
        sto.setEventName("timeCorrection");
        sto.setRequestType(SFTransObject.GAME_SERVER);
        // No info object is set here, unlike sendReadyForLevel1, which sets an explicit null one.
        SFInterface.getInstance().sendRequest(sto, null);
        Out._l("", "sm_level1", sto.getSFSObject().toString(), "RequestHelper :: sendTimeCorrectionRequest() :: SFTransObject");
    }


}
