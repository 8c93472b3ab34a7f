package sfs2x.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONObject;

import org.junit.Test;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;

public class SmartFoxLoopbackTest {
    @Test(timeout = 10000)
    public void connectsLogsInAndReceivesExtensionResponse() throws Exception {
        final ServerSocket tmpServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final BlockingQueue<String> tmpReceived = new LinkedBlockingQueue<String>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket tmpSocket = tmpServer.accept()) {
                    BufferedReader tmpIn = new BufferedReader(new InputStreamReader(tmpSocket.getInputStream(), "UTF-8"));
                    Writer tmpOut = new OutputStreamWriter(tmpSocket.getOutputStream(), "UTF-8");
                    tmpReceived.add(tmpIn.readLine());
                    tmpOut.write("{\"a\":\"login\"}\n{\"a\":\"ext\",\"cmd\":\"responseFromSV\",\"params\":{\"r\":\"h_1\"}}\n");
                    tmpOut.flush();
                    tmpIn.readLine(); // until the client disconnects
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        final BlockingQueue<BaseEvent> tmpEvents = new LinkedBlockingQueue<BaseEvent>();
        SmartFox tmpClient = new SmartFox(true);
        for (String tmpType : new String[]{"connection", "connectionLost", "login", "extensionResponse"})
            tmpClient.addEventListener(tmpType, new IEventListener() {
                @Override
                public void dispatch(BaseEvent event) {
                    tmpEvents.add(event);
                }
            });
        ConfigData tmpConfig = new ConfigData();
        tmpConfig.setHost("127.0.0.1");
        tmpConfig.setPort(tmpServer.getLocalPort());
        tmpClient.connect(tmpConfig);

        BaseEvent tmpEvent = tmpEvents.take();
        assertEquals("connection", tmpEvent.getType());
        assertEquals(true, tmpEvent.getArguments().get("success"));
        SFSObject tmpCred = new SFSObject();
        tmpCred.putBool("isFirst", true);
        tmpClient.send(new LoginRequest("42", "", "zone1", tmpCred));
        JSONObject tmpLogin = JSONObject.fromObject(tmpReceived.take());
        assertEquals("login zone1 true", tmpLogin.getString("a") + " " + tmpLogin.getString("zone") + " " + tmpLogin.getJSONObject("params").getBoolean("isFirst"));
        assertEquals("login", tmpEvents.take().getType());
        tmpEvent = tmpEvents.take();
        assertEquals("extensionResponse", tmpEvent.getType());
        assertEquals("responseFromSV", tmpEvent.getArguments().get("cmd"));
        assertEquals("h_1", JSONObject.fromObject(((SFSObject) tmpEvent.getArguments().get("params")).toJson()).getString("r"));
        tmpClient.disconnect();
        assertNull(tmpEvents.poll(500, TimeUnit.MILLISECONDS)); // no connectionLost after disconnect()
        tmpServer.close();
    }
}
