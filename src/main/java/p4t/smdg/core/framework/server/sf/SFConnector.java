/*
 * Manages one SmartFox client connection: it builds the client and config, connects, logs in once
 * connected and routes server events. connect() rebuilds the client on each call and starts a 10 s
 * retry timer, or waits for a network-available event when offline. A successful connection event
 * cancels the timer and sends a login request. Extension responses go through dispatchAnswer,
 * which resolves pending responders held by SFInterface or forwards server-pushed events to
 * SFEventDispatcher. A second-login command or stopAndDestruct stops all further reconnection for
 * this instance.
 */
package p4t.smdg.core.framework.server.sf;

import android.os.Handler;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.network.NetworkManager;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.core.framework.helpers.IDestructible;
import p4t.smdg.core.framework.server.sf.event.SFEventDispatcher;
import p4t.smdg.core.framework.utils.SMJsonObject;
import p4t.smdg.core.framework.utils.Strings;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;

public class SFConnector implements IEventListener , IDestructible {
    private static final boolean DEBUG_SFS = true;

    public static final String SECOND_LOGIN = "secondLogin";
    /**
     * Milliseconds that connect() waits before mConnectionTimeOut checks the connection and
     * retries.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static String DEFAULT_SERVER_ADDRESS = null;
    private static int DEFAULT_SERVER_PORT = 0;
    private static int DEFAULT_BLUE_BOX_PORT = 0;
    static {
        if  (StartupVars.TEST_BUILD) {
            DEFAULT_SERVER_ADDRESS = "test.example";
        } else {
            DEFAULT_SERVER_ADDRESS = System.getProperty("smdg.sf.host", "203.0.113.10");
        }
        DEFAULT_SERVER_PORT = 443;
        DEFAULT_BLUE_BOX_PORT = 80;
        if (StartupVars.TEST_BUILD) {
            DEFAULT_SERVER_PORT = 9933;
            DEFAULT_BLUE_BOX_PORT = 9090;
        } else {
            DEFAULT_SERVER_PORT = 443;
        }
    }

    private SmartFox sfsClient;
    private ConfigData configData = null;
    private String mZoneName = "sweetmatch";

    /**
     * Sent in the login credentials. It becomes false after the first login or logout event and
     * goes back to true only in stopAndDestruct.
     */
    private boolean isFirst = true;

    private Handler mHandler = null;

    /**
     * Retries after CONNECTION_TIMEOUT. A failed connection event does not cancel this task, so a
     * failed attempt is retried 10 s after it started.
     */
    Runnable mConnectionTimeOut = new Runnable() {
        @Override
        public void run() {
            if (!sfsClient.isConnected()) {
                Out._l("sm_sf :: mConnectionTimeOut");
                connect();
            }
        }
    };

    /**
     * Fires when the network comes back. It unregisters itself before reconnecting, so later
     * availability events do not start extra connects.
     */
    IEventsListener mOnNetworkChange = new IEventsListener() {
        @Override
        public void invoke(Object... obj) {
            NetworkManager.getInstance().removeEvent("YES_CONNECTION", this);
            connect();
        }
    };

    /**
     * Set by the server's second-login command. Once it is true, connect() does nothing for the
     * rest of this connector's life.
     */
    private boolean mSecondLogin = false;

    public SFConnector() {
        // JVM-wide setting that makes Java networking prefer IPv4 addresses when resolving the
        // host.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        // Handler bound to the looper of the thread that builds the connector; it runs the timeout
        // retry.
        mHandler = new Handler();
    }

    protected boolean isConnected() {
        return sfsClient.isConnected();
    }

    /**
     * Removes the old client's listeners before disconnecting it, so that client's events no
     * longer reach dispatch. A fresh client and config are then created on every call.
     */
    private void initSmartFox() {
        if (!mIsDead) {

            if (null != sfsClient) {
                removeListeners();
                sfsClient.disconnect();
            }

            sfsClient = new SmartFox(DEBUG_SFS);
            initConfigData();
            addListeners();
        }
    }

    private void initConfigData() {
        if (!mIsDead) {
            configData = new ConfigData();
            configData.setZone(mZoneName);
            // DEBUG_SFS is true, so the BlueBox fallback is enabled, using the same host with the
            // BlueBox port.
            configData.setUseBBox(DEBUG_SFS);

            configData.setHost(DEFAULT_SERVER_ADDRESS);
            configData.setPort(DEFAULT_SERVER_PORT);

            configData.setBboxHost(DEFAULT_SERVER_ADDRESS);
            configData.setBboxPort(DEFAULT_BLUE_BOX_PORT);
        }
    }

    private void removeListeners() {
        if (!mIsDead) {
            sfsClient.removeEventListener("connection", this);
            sfsClient.removeEventListener("connectionLost", this);
            sfsClient.removeEventListener("login", this);
            sfsClient.removeEventListener("loginError", this);
            sfsClient.removeEventListener("logout", this);
            sfsClient.removeEventListener("socketError", this);
            sfsClient.removeEventListener("extensionResponse", this);
        }
    }

    /**
     * Registers this object for the same seven event types that removeListeners drops; the two
     * lists must stay in step.
     */
    private void addListeners() {
        if (!mIsDead) {
            sfsClient.addEventListener("connection", this);
            sfsClient.addEventListener("connectionLost", this);
            sfsClient.addEventListener("login", this);
            sfsClient.addEventListener("loginError", this);
            sfsClient.addEventListener("logout", this);

            sfsClient.addEventListener("socketError", this);

            sfsClient.addEventListener("extensionResponse", this);
        }
    }

    /**
     * Handles every registered client event; nothing is handled once mIsDead is set.
     */
    @Override
    public void dispatch(BaseEvent event) throws SFSException {
        if (!mIsDead) {
            if (null != event) {
                switch (event.getType()) {
                    case "connection":
                        if (event.getArguments().get("success").equals(true)) {
                            // Cancels the pending timeout retry, since the connection succeeded.
                            mHandler.removeCallbacksAndMessages(null);
                            Out._l("sm_sf :: Connected OK");
                            // Logs in with the current user ID, an empty password and the
                            // credentials from SFObjectHelper. Their isFirst flag tells the server
                            // whether this connector has logged in before.
                            sfsClient.send(new LoginRequest(GeneralInfo.getInstance().getUserID(), "", mZoneName, SFObjectHelper.getCredObject(isFirst)));
                        } else {
                            Out._l("sm_sf :: Connected error");
                        }
                        break;

                    case "connectionLost":
                        Out._l("sm_sf :: Connection lost");
                        // Reconnects at once with a new client. connect() itself ends this loop
                        // after a second login or destruction.
                        connect();
                        break;

                    case "login":
                        Out._l("sm_sf :: Logged in. Connection zone");
                        isFirst = false;
                        SFEventDispatcher.getInstance().dispatchEvent("login");
                        break;

                    case "logout":
                        Out._l("sm_sf :: Logged out");
                        isFirst = false;
                        SFEventDispatcher.getInstance().dispatchEvent("login");
                        break;

                    case "extensionResponse":
                        dispatchAnswer(event);
                        break;

                    case "socketError":
                        Out._l("sm_sf :: SOCKET_ERROR");
                        break;

                    default:
                        Out._l("sm_sf :: Unhandled event!");
                        break;
                }
            } else {
                GeneralInfo.getInstance().sendWarning(new Exception("SmartFox Null event"), true);
            }
        }

    }

    public void connect() {
        if (!mIsDead && !mSecondLogin) {
            initSmartFox();
            Out._l("sm_sf :: Connecting to " + configData.getHost() + ":" + configData.getPort());
            // When offline, the client does not connect; mOnNetworkChange waits for the
            // YES_CONNECTION event instead.
            if (NetworkManager.isOnline()) {
                sfsClient.connect(configData);
                // Clears any earlier timer first, so only one retry is pending per attempt.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(mConnectionTimeOut, CONNECTION_TIMEOUT);
            } else {
                // Removing before adding keeps a single registration, even when connect() is
                // called repeatedly while offline.
                NetworkManager.getInstance().removeEvent("YES_CONNECTION", mOnNetworkChange);
                NetworkManager.getInstance().addEvent("YES_CONNECTION", mOnNetworkChange);
            }
        }
    }

    /**
     * Sends a prepared SFS object as the requestFromCL extension command; a null object is
     * dropped.
     */
    protected void call(ISFSObject transferObject) {
        if (!mIsDead && null != transferObject) {
            sfsClient.send(new ExtensionRequest("requestFromCL", transferObject));
        }
    }

    /**
     * Reads the params object and the cmd name from an extension response. A responseFromSV
     * payload goes to responseFromSV as JSON. A requestFromSV payload is wrapped in an
     * SFTransObject and dispatched under its sEventName. The method returns true on every path.
     */
    private boolean dispatchAnswer(BaseEvent evt) {
        if (!mIsDead) {
            if (evt != null) {
                Map<String, Object> tmpParams = evt.getArguments();
                SFSObject tmpSFSObj = (SFSObject) tmpParams.get("params");
                SFTransObject tmpRObject;
                if (tmpParams.get("params") != null) {
                    // With no params, an empty SFTransObject is used, so its event name counts as
                    // empty below.
                    tmpRObject = new SFTransObject(tmpSFSObj);
                } else {
                    tmpRObject = new SFTransObject();
                }

                switch (tmpParams.get("cmd").toString()) {
                    case "responseFromSV":
                        if (tmpSFSObj != null) {
                            Out._l("sm_sf :: SFConnector :: responseFromSV = " + tmpSFSObj.toJson());
                            this.responseFromSV(JSONObject.fromObject(tmpSFSObj.toJson()));
                        } else {
                            Out._l("sm_sf :: SFConnector :: responseFromSV :: tmpSFSObj = " + tmpSFSObj);
                            GeneralInfo.getInstance().sendWarning(new Exception("(SFSObject) tmpParams.get(params) = null !!"), true);
                        }
                        break;

                    case "requestFromSV":
                        if (Strings.nullOrZeroLen(tmpRObject.getEventName())) {
                            Out._l("sm_sf :: dispatchAnswer :: requestFromSV :: no eventName");
                        } else {
                            Out._l("sm_sf :: dispatchAnswer :: requestFromSV :: " + tmpRObject.getEventName());
                            SFEventDispatcher.getInstance().dispatchEvent(tmpRObject.getEventName(), tmpRObject);
                        }
                        break;

                    // The flag is set before disconnecting, so the connectionLost path cannot
                    // reconnect. Listeners are told afterwards.
                    case SECOND_LOGIN:
                        mSecondLogin = true;
                        sfsClient.disconnect();
                        SFEventDispatcher.getInstance().dispatchEvent(SECOND_LOGIN);
                        break;

                    case "pingTest":
                        Out._l("sm_sf :: dispatchAnswer :: pingTest");
                        break;

                    case "stopWork":
                        Out._l("sm_sf :: dispatchAnswer :: stopWork");
                        break;

                    default:
                        break;
                }
            } else {
                Out._l("sm_sf :: SFConnector :: responseFromSV :: dispatchAnswer :: no requestObject");
            }
        }
        return true;
    }

    /**
     * Completes a pending request. The r field is the response ID under which SFInterface stored
     * the responder. The responder is removed before it is called, so each ID is answered once,
     * and a later reply with the same ID only raises a warning. A reply without r is ignored.
     */
    public  void responseFromSV(JSONObject jo) throws JSONException {
        if (!mIsDead) {
            String tmpParamR = SMJsonObject.optSafeString(jo,"r");
            String tmpOInfoObject = SMJsonObject.optSafeString(jo,"oInfoObject");
            if (Strings.notNullOrZeroLen(tmpParamR)) {
                Responder tmpResponder = SFInterface.getInstance().getResponders().get(tmpParamR);
                if (tmpResponder != null) {
                    SFInterface.getInstance().getResponders().remove(tmpParamR);

                    // The info object is passed on as its string form, or as null when that string
                    // is empty.
                    tmpResponder.onResult((tmpOInfoObject.length() > 0) ? tmpOInfoObject : null);
                } else {
                    GeneralInfo.getInstance().sendWarning(new Exception("SioConnector :: responseFromSV :: no responder"), true);
                }
            }
        }
    }

    /**
     * Set once by stopAndDestruct. dispatch, connect, call, responseFromSV and the listener
     * helpers all check it, so a destroyed connector stays inert.
     */
    private boolean mIsDead = false;

    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {

            // Listeners are removed before mIsDead is set, because removeListeners does nothing
            // once the flag is true.
            if (null != sfsClient) {
                removeListeners();
            }

            mIsDead = true;

            configData = null;
            mConnectionTimeOut = null;
            isFirst = true;
            mSecondLogin = false;

            // Unregisters the offline wait, so a later network event cannot reconnect this
            // connector.
            NetworkManager.getInstance().removeEvent("YES_CONNECTION", mOnNetworkChange);
            mOnNetworkChange = null;

            if (null != mHandler) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            // The client is disconnected whether or not it reports a live connection.
            if (null != sfsClient) {
                if (sfsClient.isConnected()) {
                    Out._l("sm_sf :: SFConnector :: stopAndDestruct ");
                    sfsClient.disconnect();
                    sfsClient = null;
                } else {
                    sfsClient.disconnect();
                }
            }
        }
    }

}
