// Stand-in for the game's SmartFox server (not reachable here). It speaks the line protocol of the
// SmartFox client stand-in (stubs/java/sfs2x/client/SmartFox.java: one JSON object per line) and
// logs users in to the zone "sweetmatch" with the credentials that SFObjectHelper builds: the user
// name and params.userID are the game user, params.auth_key the key of that user's login (Gate).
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
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                if (mUserId != null) sOnline.remove(mUserId, this);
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
                sOnline.put(tmpUser, this);
                tmpAnswer.put("a", "login");
            }
            send(tmpAnswer);
        }
    }
}
