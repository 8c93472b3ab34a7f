package p4t.smdg;

import static org.junit.Assert.assertNotNull;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;
import standin.Gate;

/** Another user of the game: logged in to the stand-in servers through the SmartFox client stand-in. */
public class Peer {
    public final String mUserId;
    private final String mKey = UUID.randomUUID().toString();
    private final SmartFox mClient = new SmartFox(false);
    private final BlockingQueue<JSONObject> mPushes = new LinkedBlockingQueue<JSONObject>();
    private final BlockingQueue<String> mLogins = new LinkedBlockingQueue<String>();
    private int mRequests;

    public Peer(String pUserId) throws Exception {
        mUserId = pUserId;
        Gate.register(pUserId, mKey);
        mClient.addEventListener("connection", new IEventListener() {
            @Override
            public void dispatch(BaseEvent pEvent) {
                SFSObject tmpCred = new SFSObject();
                tmpCred.putUtfString("userID", mUserId);
                tmpCred.putUtfString("auth_key", mKey);
                mClient.send(new LoginRequest(mUserId, "", "sweetmatch", tmpCred));
            }
        });
        mClient.addEventListener("login", new IEventListener() {
            @Override
            public void dispatch(BaseEvent pEvent) {
                mLogins.add("login");
            }
        });
        mClient.addEventListener("extensionResponse", new IEventListener() {
            @Override
            public void dispatch(BaseEvent pEvent) {
                if ("requestFromSV".equals(pEvent.getArguments().get("cmd")))
                    mPushes.add(JSONObject.fromObject(((SFSObject) pEvent.getArguments().get("params")).toJson()));
            }
        });
        ConfigData tmpConfig = new ConfigData();
        tmpConfig.setHost(System.getProperty("smdg.sf.host"));
        tmpConfig.setPort(443);
        mClient.connect(tmpConfig);
        assertNotNull("peer logged in", mLogins.poll(10, TimeUnit.SECONDS));
    }

    /** Sends an instant message of that type to a user, as the app does. */
    public void say(String pToUserId, String pText, int pType) {
        JSONObject tmpInfo = new JSONObject();
        tmpInfo.put("userID", mUserId);
        tmpInfo.put("message", pText);
        tmpInfo.put("type", pType);
        tmpInfo.put("lang", "ru_RU");
        send("msg", pToUserId, tmpInfo);
    }

    /** Sends a pop-up event (type 2 views, 4 online) to a user, as the app does. */
    public void popUp(String pToUserId, int pType, String pSubtype) {
        JSONObject tmpInfo = new JSONObject();
        tmpInfo.put("type", pType);
        tmpInfo.put("subtype", pSubtype);
        send("popUpEvent", pToUserId, tmpInfo);
    }

    private void send(String pEvent, String pToUserId, JSONObject pInfo) {
        JSONObject tmpInfo = pInfo;
        JSONObject tmpRequest = new JSONObject();
        tmpRequest.put("sEventName", pEvent);
        tmpRequest.put("sRequestType", 1);
        tmpRequest.put("t", pToUserId);
        tmpRequest.put("r", "peer_" + (++mRequests));
        tmpRequest.put("oInfoObject", tmpInfo);
        mClient.send(new ExtensionRequest("requestFromCL", SFSObject.newFromJsonData(tmpRequest.toString())));
    }

    /** The next push of that event name the server sends this user, or null after 10 s. */
    public JSONObject next(String pEventName) throws InterruptedException {
        for (JSONObject tmpPush; (tmpPush = mPushes.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (pEventName.equals(tmpPush.optString("sEventName"))) return tmpPush;
        }
        return null;
    }

    /** The next push of that event name that has come, or null; earlier pushes of other names are dropped. */
    public JSONObject poll(String pEventName) {
        for (JSONObject tmpPush; (tmpPush = mPushes.poll()) != null; ) {
            if (pEventName.equals(tmpPush.optString("sEventName"))) return tmpPush;
        }
        return null;
    }

    /** A request to the gate as this user; the answer's body. */
    public String gate(String pBody) throws Exception {
        HttpURLConnection tmpConnection = (HttpURLConnection) new URL("http://localhost/vk/flashservices/json.php?userID=" + mUserId).openConnection();
        tmpConnection.setRequestMethod("POST");
        tmpConnection.setRequestProperty("Cookie", "isMobile=1;cred=" + mUserId + "," + mKey);
        tmpConnection.setDoOutput(true);
        try (OutputStream tmpOut = tmpConnection.getOutputStream()) {
            tmpOut.write(pBody.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream tmpIn = tmpConnection.getInputStream()) {
            return new String(tmpIn.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public void close() {
        mClient.disconnect();
    }
}
