/*
 * Keeps a single client that sends named requests to one of several gateway servers, dispatching
 * one request per tick. At construction, connectToGate builds the gateway URLs from a resource
 * array and picks one at random. requestToServer wraps each request in an AmfRequestTask inside an
 * AmfRequestBufferObject and queues it, capturing the gate chosen at that moment. mProcessBuffer
 * drains the queue on the main thread, and retryRequest switches gate before queuing a request
 * again.
 */
package p4t.smdg.core.framework.server.amf;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import p4t.smdg.R;
import p4t.smdg.core.droid.callbacks.IErrorListener;
import p4t.smdg.core.droid.callbacks.IListener;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.StartupVars;
import p4t.smdg.modules.auth.AuthManager;

public class AmfInterface {

    /**
     * The value is copied into each task when it is queued, so a later gate switch does not affect
     * tasks already waiting.
     */
    protected static String mChosenGate;

    /**
     * Delay in milliseconds between dispatches of queued requests.
     */
    protected final static long REQUEST_TIMEOUT = 400;

    protected static int MAX_ATTEMPTS_NUM = 3;

    private static AmfInterface amfInterface = null;

    /** list of servers available*/
    private List<String> mGateWays = null;

    /** list of servers available minus servers already chosen since the list was last refilled */
    private List<String> mGateWaysLeft = new ArrayList<String>();

    private int mTest = 0;

    private AmfInterface() {
        connectToGate();
        requestsBuffer = new ArrayList<AmfRequestBufferObject>();
    }

    public static AmfInterface getInstance() {
        if (amfInterface == null)
            amfInterface = new AmfInterface();
        return amfInterface;
    }

    /**
     * picks a random gate not yet chosen, refilling the list once all gates were used
     */
    private void reconnectToGate() {
        // With no gateways, mChosenGate is left unchanged. Gates are drawn without replacement:
        // with three gates, the first three calls return each gate once in random order, and the
        // fourth refills the list and draws again.
        if (mGateWays != null && mGateWays.size() > 0) {
            if (mGateWaysLeft.size() > 0) {
                mChosenGate = mGateWaysLeft.remove(new Random().nextInt(mGateWaysLeft.size()));
            } else {
                mGateWaysLeft = new ArrayList<String>(mGateWays);
                reconnectToGate();
            }
        }
    }

    private void connectToGate() {
        mGateWays = new ArrayList<String>();
        Resources tmpRes = GeneralInfo.getInstance().getAppContext().getResources();
        TypedArray tmpServers;
        if (StartupVars.TEST_BUILD) {
            tmpServers = tmpRes.obtainTypedArray(R.array.servers_test);
        } else {
            tmpServers = tmpRes.obtainTypedArray(R.array.servers);
        }
        for (int i = 0; i < tmpServers.length(); i++) {
            String tmpPrefix;
            // An unrecognized prefix sends a warning and returns before any gate is added, so the
            // TypedArray is not recycled and no gate is chosen.
            if ("0xE00000000000000L".equalsIgnoreCase(AuthManager.PLATFORM_PREFIX))
                tmpPrefix = "fb";
            else if ("0xC00000000000000L".equalsIgnoreCase(AuthManager.PLATFORM_PREFIX))
                tmpPrefix = "vk";
            else {
                GeneralInfo.getInstance().sendWarning(new Exception("Unknown prefix"), true);
                return;
            }
            StringBuilder tmpServerURL = new StringBuilder();
            // Each gateway has the form <protocol>//<server>/<fb|vk>/flashservices/json.php.
            tmpServerURL.append(GeneralInfo.getInstance().getProtocol())
                    .append("//").append(tmpServers.getString(i))
                    .append("/").append(tmpPrefix).append("/flashservices/json.php");
            mGateWays.add(tmpServerURL.toString());
            tmpServerURL.setLength(0);
        }

        tmpServers.recycle();

        reconnectToGate();
    }

    public void requestToServer(String requestName, IListener callbackListener, IErrorListener errorListener, Object... args) {
        requestToServer(requestName, false, callbackListener, errorListener, 0, args);
    }

    public void requestToServer(String requestName, boolean toTop, IListener callbackListener, IErrorListener errorListener, Object... args) {
        requestToServer(requestName, toTop, callbackListener, errorListener, 0, args);
    }

    protected synchronized void requestToServer(String requestName, boolean toTop, IListener callbackListener, IErrorListener errorListener, int retryCounter, Object... args) {
        AmfRequestTask tmpTask = new AmfRequestTask(requestName, toTop, mChosenGate, callbackListener, errorListener, this, retryCounter);
        AmfRequestBufferObject bufferObject = new AmfRequestBufferObject(tmpTask, args);

        //fortestonly
        bufferObject.mTestID = mTest;

        // toTop puts the request at the head of the queue, so it is sent before every request
        // already waiting.
        if (toTop) {
            requestsBuffer.add(0, bufferObject);
        } else {
            requestsBuffer.add(bufferObject);
        }
        // A non-null mHandler means the drain loop is already scheduled. Otherwise the loop is
        // started here, and the first request goes out on a later main-loop pass rather than
        // inside this call.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(mProcessBuffer);
        }
    }

    /**
     * The new gate is chosen first so that the re-queued task is built with it; retryCounter is
     * passed through unchanged.
     */
    protected void retryRequest(String requestName, boolean toTop, IListener cb, IErrorListener er, int retryCounter, Object... args) {
        reconnectToGate();
        requestToServer(requestName, toTop, cb, er, retryCounter, args);
    }

    private List<AmfRequestBufferObject> requestsBuffer;

    private Runnable mProcessBuffer = new Runnable() {
        @Override
        public void run() {
            synchronized (AmfInterface.this) {
                // Each run sends one request and then reschedules itself while more are waiting,
                // so three queued requests go out at roughly 0, 400 and 800 ms. Clearing mHandler
                // when the queue empties lets the next requestToServer restart the loop.
                if (requestsBuffer.size() > 0) {
                    AmfRequestBufferObject tmpRequestObject = requestsBuffer.remove(0);
                    tmpRequestObject.call();
                }

                if (requestsBuffer.size() > 0)
                    mHandler.postDelayed(this, REQUEST_TIMEOUT);
                else mHandler = null;
            }
        }
    };

    private Handler mHandler = null;
}
