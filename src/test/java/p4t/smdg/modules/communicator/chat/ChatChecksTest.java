package p4t.smdg.modules.communicator.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.modules.auth.OnboardingTest;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;
import p4t.smdg.modules.communicator.chat.ChatManager;
import p4t.smdg.modules.communicator.chat.ChatModel;
import p4t.smdg.modules.messages.MessagesListModel;
import standin.StandIns;

/**
 * The checks on what a user sends in a chat, and the lock on a partner's messages for users without VIP.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatChecksTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Test
    public void chatChecksTheInputAnswersQuestionsAndLocksForUsersWithoutVip() throws Exception {
        SMActivity tmpActivity = OnboardingTest.online("1006", R.id.btnMale);
        Peer tmpElena = new Peer(ELENA);
        tmpElena.say(me(), "A secret", 2);
        ChatManager.showChat(ELENA, MessagesListModel.class);
        waitForView(ChatModel.class);
        waitForRow(tmpActivity, R.id.lvChat, "This message is hidden.");
        assertFalse(String.join("\n", rows(tmpActivity, R.id.lvChat)).contains("A secret"));

        Peer tmpAnna = new Peer(ANNA);
        tmpAnna.say(me(), "Do you like cats?", 22);
        ChatManager.showChat(ANNA, MessagesListModel.class);
        waitForRow(tmpActivity, R.id.lvChat, "Do you like cats?");
        send(tmpActivity, "   ");
        assertEquals("Please type a message.", ShadowToast.getTextOfLatestToast());
        send(tmpActivity, "Yes");
        assertTrue(ShadowToast.shownToastCount() >= 2);
        send(tmpActivity, "Yes, I like them a lot");
        JSONObject tmpAnswer = JSONObject.fromObject(tmpAnna.next("msg").getJSONObject("oInfoObject").getString("message"));
        assertEquals("Do you like cats?", tmpAnswer.getString("question"));
        assertEquals("Yes, I like them a lot", tmpAnswer.getString("answer"));
        ((EditText) tmpActivity.findViewById(R.id.etInputMsg)).setText("And dogs too");
        tmpActivity.findViewById(R.id.btnSendMsg).performClick();
        assertEquals("Not so fast! Please wait a moment.", ShadowToast.getTextOfLatestToast());
    }

}
