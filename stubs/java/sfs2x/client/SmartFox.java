// Stand-in for sfs2x.client.SmartFox, the SmartFox 2X Java client (not served by any Maven
// registry). A small working client over a plain TCP socket to ConfigData's host and port. It does
// not speak the SFS2X binary protocol but this line protocol, which the stand-in server speaks too:
//
// Framing: one JSON object per line, UTF-8, each line ended by "\n".
// Client -> server:
//   {"a":"login","user":"<user name>","pass":"<password>","zone":"<zone>","params":{<login params>}}
//   {"a":"ext","cmd":"<command>","params":{<params>}}
// Server -> client:
//   {"a":"login"}                                -> event "login" (no arguments)
//   {"a":"loginError","error":"<message>"}       -> event "loginError" (argument "error", String)
//   {"a":"ext","cmd":"<command>","params":{..}}  -> event "extensionResponse" (arguments "cmd",
//                                                   String, and "params", SFSObject)
//   A line with any other "a" is ignored.
// Other events: "connection" (argument "success", Boolean) when connect() has succeeded or failed;
// "connectionLost" (no arguments) when the socket closes, unless the app called disconnect().
// Events are raised on the client's own connection thread; requests are written on a sender thread.
package sfs2x.client;

import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.IRequest;
import sfs2x.client.util.ConfigData;

public class SmartFox {
    private final Map<String, List<IEventListener>> mListeners = new ConcurrentHashMap<String, List<IEventListener>>();
    // At most one sender thread, so lines go out in order; it ends when idle.
    private final ExecutorService mSender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private volatile Socket mSocket;
    private volatile Writer mWriter;
    private volatile boolean mConnected = false;
    private volatile boolean mDisconnected = false;

    public SmartFox(boolean pDebug) {
    }

    public void addEventListener(String pType, IEventListener pListener) {
        mListeners.putIfAbsent(pType, new CopyOnWriteArrayList<IEventListener>());
        mListeners.get(pType).add(pListener);
    }

    public void removeEventListener(String pType, IEventListener pListener) {
        List<IEventListener> tmpList = mListeners.get(pType);
        if (tmpList != null)
            tmpList.remove(pListener);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Connects on a new thread, which then reads the server's lines until the socket closes.
     */
    public void connect(final ConfigData pConfig) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader tmpReader;
                try {
                    mSocket = new Socket(pConfig.getHost(), pConfig.getPort());
                    tmpReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
                    mWriter = new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8");
                } catch (IOException e) {
                    raise("connection", "success", false);
                    return;
                }
                mConnected = true;
                raise("connection", "success", true);
                try {
                    String tmpLine;
                    while ((tmpLine = tmpReader.readLine()) != null)
                        receive(JSONObject.fromObject(tmpLine));
                } catch (IOException e) {
                    // a broken socket ends the connection like a close by the server
                }
                mConnected = false;
                close();
                if (!mDisconnected)
                    raise("connectionLost");
            }
        }).start();
    }

    public void send(IRequest pRequest) {
        final String tmpLine = pRequest.toJson() + "\n";
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mWriter.write(tmpLine);
                    mWriter.flush();
                } catch (IOException e) {
                    // the reading thread sees the broken socket and raises connectionLost
                }
            }
        });
    }

    public void disconnect() {
        mDisconnected = true;
        mConnected = false;
        close();
    }

    private void close() {
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void receive(JSONObject pMessage) {
        switch (pMessage.optString("a")) {
            case "login":
                raise("login");
                break;
            case "loginError":
                raise("loginError", "error", pMessage.optString("error"));
                break;
            case "ext":
                raise("extensionResponse", "cmd", pMessage.getString("cmd"),
                        "params", SFSObject.newFromJsonData(pMessage.getJSONObject("params").toString()));
                break;
        }
    }

    /**
     * pArguments holds the event's arguments as name, value, name, value...
     */
    private void raise(String pType, Object... pArguments) {
        Map<String, Object> tmpArguments = new HashMap<String, Object>();
        for (int i = 0; i < pArguments.length; i += 2)
            tmpArguments.put((String) pArguments[i], pArguments[i + 1]);
        BaseEvent tmpEvent = new BaseEvent(pType, tmpArguments);
        List<IEventListener> tmpList = mListeners.get(pType);
        if (tmpList != null) {
            for (IEventListener tmpListener : tmpList) {
                try {
                    tmpListener.dispatch(tmpEvent);
                } catch (SFSException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
