package p4t.smdg.modules.communicator.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.concurrent.Callable;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.user_space.UserSpaceManager;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;
import p4t.smdg.modules.communicator.chat.ChatManager;
import p4t.smdg.modules.communicator.chat.ChatModel;
import p4t.smdg.modules.messages.MessagesListModel;
import standin.StandIns;

/**
 * Chatting with another user, online and offline, through the stand-in servers and translator.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Test
    public void chatShowsLiveTranslatedMessagesAndSendsOnlineAndOffline() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1004", R.id.btnMale);
        Peer tmpAnna = new Peer(ANNA);
        ChatManager.showChat(ANNA, MessagesListModel.class);
        waitForView(ChatModel.class);
        tmpAnna.say(me(), "Привет", 2);
        waitForRow(tmpActivity, R.id.lvChat, "[ru>en] Привет");

        send(tmpActivity, "Hello Anna");
        JSONObject tmpReceived = tmpAnna.next("msg");
        assertEquals("Hello Anna", tmpReceived.getJSONObject("oInfoObject").getString("message"));
        assertEquals(me(), tmpReceived.getString("s"));

        // Elena isn't connected: the message waits on the gate for her next check
        ChatManager.showChat(ELENA, MessagesListModel.class);
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserSpaceManager.getManager().mCurrentView instanceof ChatModel
                        && "Elena".equals(((TextView) tmpActivity.findViewById(R.id.txtUserCardName)).getText().toString());
            }
        });
        send(tmpActivity, "Are you there, Elena?");
        final Peer tmpElena = new Peer(ELENA);
        final StringBuilder tmpOffline = new StringBuilder();
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                tmpOffline.append(tmpElena.gate("proj.notify.getOM"));
                return tmpOffline.toString().contains("Are you there, Elena?");
            }
        });
        assertTrue(tmpOffline.toString().contains(me()));
    }

}
