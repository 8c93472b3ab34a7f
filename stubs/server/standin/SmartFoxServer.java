// Stand-in for the game's SmartFox server (not reachable here). It speaks the line protocol of the
// SmartFox client stand-in (stubs/java/sfs2x/client/SmartFox.java: one JSON object per line) and
// logs users in to the zone "sweetmatch" with the credentials that SFObjectHelper builds: the user
// name and params.userID are the game user, params.auth_key the key of that user's login (Gate). A
// second login of a user sends "secondLogin" to the first connection. Of the extension command
// "requestFromCL" it serves the instant messages (sRequestType 1): "msg" is pushed to the target
// ("requestFromSV", s = the sender) and answered "OK" ("responseFromSV" under the request's r), or "OF"
// when the target is not connected; "popUpEvent" is pushed to its target. The game requests
// (sRequestType 2) go to GameRooms.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;

public final class SmartFoxServer {
    /** Logged-in users and their connections. */
    static final Map<String, Connection> sOnline = new ConcurrentHashMap<String, Connection>();

    private SmartFoxServer() {
    }

    static void start(String pHost, int pPort) throws IOException {
        final ServerSocket tmpServer = new ServerSocket(pPort, 50, InetAddress.getByName(pHost));
        Thread tmpAccept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        new Connection(tmpServer.accept()).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "standin-smartfox");
        tmpAccept.setDaemon(true);
        tmpAccept.start();
    }

    /** Pushes an event to a connected user ("requestFromSV"); false when the user isn't connected. */
    static boolean push(String pUserId, String pEvent, Object pInfo) {
        return push(pUserId, pEvent, null, pInfo);
    }

    /** The same, naming the user it comes from (s). */
    static boolean push(String pUserId, String pEvent, String pSender, Object pInfo) {
        Connection tmpTarget = sOnline.get(pUserId);
        if (tmpTarget == null) return false;
        JSONObject tmpPush = new JSONObject();
        tmpPush.put("sEventName", pEvent);
        if (pSender != null) tmpPush.put("s", pSender);
        tmpPush.put("oInfoObject", pInfo);
        tmpTarget.send(Connection.ext("requestFromSV", tmpPush));
        return true;
    }

    /** Whether that user is logged in now. */
    public static boolean isOnline(String pUserId) {
        return sOnline.containsKey(pUserId);
    }

    static final class Connection extends Thread {
        private final Socket mSocket;
        private Writer mOut;
        String mUserId;

        Connection(Socket pSocket) {
            super("standin-smartfox-client");
            setDaemon(true);
            mSocket = pSocket;
        }

        synchronized void send(JSONObject pMessage) {
            try {
                mOut.write(pMessage.toString() + "\n");
                mOut.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                mOut = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader tmpIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                for (String tmpLine; (tmpLine = tmpIn.readLine()) != null; ) {
                    JSONObject tmpMessage = JSONObject.fromObject(tmpLine);
                    if ("login".equals(tmpMessage.optString("a"))) login(tmpMessage);
                    else if (mUserId != null && "ext".equals(tmpMessage.optString("a"))
                            && "requestFromCL".equals(tmpMessage.optString("cmd"))) request(tmpMessage.getJSONObject("params"));
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                if (mUserId != null && sOnline.remove(mUserId, this)) GameRooms.stop(mUserId);
                close();
            }
        }

        private void login(JSONObject pMessage) {
            JSONObject tmpParams = pMessage.optJSONObject("params");
            String tmpUser = pMessage.optString("user");
            JSONObject tmpAnswer = new JSONObject();
            if (!"sweetmatch".equals(pMessage.optString("zone"))) {
                tmpAnswer.put("a", "loginError");
                tmpAnswer.put("error", "unknown zone");
            } else if (tmpParams == null || !tmpUser.equals(tmpParams.optString("userID"))
                    || !Gate.checkKey(tmpUser, tmpParams.optString("auth_key"))) {
                tmpAnswer.put("a", "loginError");
                tmpAnswer.put("error", "wrong credentials");
            } else {
                mUserId = tmpUser;
                Connection tmpFirst = sOnline.put(tmpUser, this);
                if (tmpFirst != null && tmpFirst != this) tmpFirst.send(ext("secondLogin", new JSONObject()));
                tmpAnswer.put("a", "login");
            }
            send(tmpAnswer);
        }

        private void request(JSONObject pRequest) {
            String tmpEvent = pRequest.optString("sEventName");
            if (pRequest.optInt("sRequestType") == 2) {
                JSONObject tmpInfo = pRequest.optJSONObject("oInfoObject");
                String tmpReply = GameRooms.request(mUserId, tmpEvent, tmpInfo == null ? new JSONObject() : tmpInfo);
                if (tmpReply != null) reply(pRequest, tmpReply);
                return;
            }
            if (pRequest.optInt("sRequestType") != 1) return;
            if (!"msg".equals(tmpEvent) && !"popUpEvent".equals(tmpEvent)) return;
            boolean tmpDelivered = push(pRequest.optString("t"), tmpEvent, mUserId, pRequest.opt("oInfoObject"));
            if ("msg".equals(tmpEvent)) reply(pRequest, tmpDelivered ? "OK" : "OF");
        }

        private void reply(JSONObject pRequest, String pAnswer) {
            JSONObject tmpAnswer = new JSONObject();
            tmpAnswer.put("r", pRequest.optString("r"));
            tmpAnswer.put("oInfoObject", pAnswer);
            send(ext("responseFromSV", tmpAnswer));
        }

        private static JSONObject ext(String pCmd, JSONObject pParams) {
            JSONObject tmpMessage = new JSONObject();
            tmpMessage.put("a", "ext");
            tmpMessage.put("cmd", pCmd);
            tmpMessage.put("params", pParams);
            return tmpMessage;
        }
    }
}
