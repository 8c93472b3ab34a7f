/*
 * Process-wide request queue in front of SFConnector. sendRequest buffers each request with its
 * responder. sendBufferMessages sends one buffered request at a time, tags it with a unique
 * response ID, stores the responder under that ID, and schedules itself again 300 ms later until
 * the buffer empties or the connection drops. Each login event restarts the drain, so requests
 * made while disconnected go out after login. When the app pauses, the connection stops after 15
 * s, and resuming reconnects if that stop already happened.
 */
package p4t.smdg.core.framework.server.sf;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.AppStateManager;
import p4t.smdg.core.framework.server.sf.event.SFEventDispatcher;
import p4t.smdg.core.framework.utils.lang.TextUtils;

public class SFInterface {
    /**
     * Delay in milliseconds between two buffered sends.
     */
    protected static final long REQUEST_TIMEOUT = 300L;

    private static SFInterface instance = null;
    /**
     * Set to true by every sendRequest call; nothing in this class resets it.
     */
    public static boolean markRequestAsCalled = false;
    private List<SFRequestBufferObject> requestsBuffer;
    private SFConnector sfConnector = null;
    private Handler mHandler = null;
    /**
     * Ten-character prefix cut from an MD5 of the time and random values, so response IDs differ
     * between runs.
     */
    private String mUniqueHash = null;
    /**
     * Counter appended to mUniqueHash. With prefix H, the third request sent gets the ID H_3.
     */
    private int lastResponseID = 0;

    private Map<String , Responder> responders = null;
    private SFInterface() {
        mHandler = new Handler();
        mUniqueHash = TextUtils.md5hash(Double.toString(System.currentTimeMillis()+(Math.random()*10000)+(Math.random()*10000))).substring(0, 10);

        SFEventDispatcher.getInstance().addEvent("login", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                sendBufferMessages();
            }
        });

        // On pause, schedules a full stop in 15 s. Removing before re-posting keeps just one stop
        // pending.
        AppStateManager.addEvent("APP_PAUSED", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                mHandler.removeCallbacks(mDisconnectOnPause);
                mHandler.postDelayed(mDisconnectOnPause, 15000L);
            }
        });

        // On resume, cancels that pending stop. It reconnects only if the stop already ran and
        // cleared sfConnector.
        AppStateManager.addEvent("APP_RESUMED", new IEventsListener() {
            @Override
            public void invoke(Object... obj) {
                mHandler.removeCallbacks(mDisconnectOnPause);
                if (null == sfConnector) {
                    SFInterface.this.run();
                }
            }
        });
    }

    private Runnable mDisconnectOnPause = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    public static SFInterface getInstance () {
        if(instance == null) {
            instance = new SFInterface();
        }
        return instance;
    }

    /**
     * Queues the request and tries to send it at once. The try/catch only guards the JSON
     * conversion done for logging.
     */
    public void sendRequest(SFTransObject requestObject, Responder responder) {
        markRequestAsCalled = true;
        try {
            Out._l("sm_sf :: SFConnector :: sendRequest requestObject = " + requestObject.getSFSObject().toJson());
        } catch (Exception e) {
            Out._l("sm_sf :: SFConnector :: sendRequest requestObject is NULL ?!");
        }
        SFRequestBufferObject sfRequestBufferObject = new SFRequestBufferObject(requestObject, responder);

        if (null == requestsBuffer) {
            requestsBuffer = new ArrayList<SFRequestBufferObject>();
        }
        requestsBuffer.add(sfRequestBufferObject);
        sendBufferMessages();

    }

    protected void sendBufferMessages() {
        if (sfConnector != null && sfConnector.isConnected() && requestsBuffer != null && requestsBuffer.size() > 0) {
            // The oldest request goes first. Requests stay queued while the client is
            // disconnected.
            SFRequestBufferObject bufObj = requestsBuffer.remove(0);
            SFTransObject transObject = bufObj.getRequestObject();
            lastResponseID++;
            String tempRespID = mUniqueHash + "_" + lastResponseID;
            transObject.setR(tempRespID);
            getResponders().put(tempRespID, bufObj.getResponder());
            sfConnector.call(transObject.getSFSObject());
            // Each send schedules the next one. The chain ends when the queue is empty or the
            // client is not connected, and the next login event or sendRequest starts it again.
            mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        sendBufferMessages();
                    }
                }, REQUEST_TIMEOUT
            );
        }
    }

    /**
     * Lazily created map from response ID to responder. SFConnector.responseFromSV removes each
     * entry when its answer arrives.
     */
    public Map<String, Responder> getResponders() {
        if (null == responders) {
            responders = new HashMap<>();
        }
        return responders;
    }

    /**
     * Destroys the current connector and starts a new one.
     */
    public void restart() {
        stop();
        run();
    }

    public void run() {
        Out._l(this, "sm_smartfox" + "", "run() :: invoke connect()");
        if (null == sfConnector) {
            sfConnector = new SFConnector();
        }
        sfConnector.connect();
    }


    /**
     * Clears every pending handler task, which cancels both the send chain and any pending pause
     * stop. The buffer and the responders are kept, so queued requests go out after the next
     * login.
     */
    public void stop() {
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }
        Out._l("sm_sf :: SFConnector :: stop ");
        if (null != sfConnector) {
            sfConnector.stopAndDestruct();
            sfConnector = null;
        }
    }
    /**
     * Drops queued GAME_SERVER requests that have not been sent yet. Responders already registered
     * for sent requests stay in place.
     */
    public void clearGameRequestBuffer() {
        if (null != requestsBuffer) {
            Iterator<SFRequestBufferObject> tmpIterator = requestsBuffer.listIterator();
            while (tmpIterator.hasNext()) {
                SFRequestBufferObject tmpBufferObject = tmpIterator.next();
                if (tmpBufferObject.getRequestObject().getRequestType() == SFTransObject.GAME_SERVER) {
                    tmpIterator.remove();
                }
            }
        }
    }


}
