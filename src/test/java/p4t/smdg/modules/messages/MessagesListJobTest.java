package p4t.smdg.modules.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.modules.auth.OnboardingTest;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;
import p4t.smdg.modules.communicator.chat.ChatModel;
import p4t.smdg.modules.game.GameManager;
import standin.StandIns;

/**
 * The messages list of a logged-in user, with other users writing through the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesListJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Test
    public void messagesListShowsContactsNewestFirstAndLeadsToChatsAndProfiles() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1002", R.id.btnFemale);
        watchProfile();
        final int tmpUnread = unreadWithWelcome();
        new Peer(ELENA).say(me(), "Hello from Elena", 2);
        waitForUnread(tmpUnread + 1);
        Peer tmpAnna = new Peer(ANNA);
        Thread.sleep(1100);
        tmpAnna.say(me(), "Hello from Anna", 2);
        tmpAnna.say(me(), "Are you there?", 2);
        waitForUnread(tmpUnread + 3);
        tmpActivity.findViewById(R.id.flMenuIconMsg).performClick();
        waitForView(MessagesListModel.class);
        waitForRow(tmpActivity, R.id.lvMessages, "Elena");
        waitForRow(tmpActivity, R.id.lvMessages, "Anna|Moscow|2");
        List<String> tmpRows = rows(tmpActivity, R.id.lvMessages);
        assertTrue(tmpRows.toString(), tmpRows.get(0).startsWith("Anna"));
        assertTrue(tmpRows.toString(), tmpRows.get(1).startsWith("Elena"));
        // the support's welcome message is unread
        assertEquals("1", ((TextView) tmpActivity.findViewById(R.id.txtSupportCounter)).getText().toString());

        row(tmpActivity, R.id.lvMessages, "Elena").findViewById(R.id.ivAva).performClick();
        assertTrue(PROFILE.get());
        waitForText(tmpActivity, R.id.txtUserCardHeader, "Elena");
        tmpActivity.onBackPressed();
        assertFalse(PROFILE.get());

        row(tmpActivity, R.id.lvMessages, "Anna").findViewById(R.id.rlMessagesItem).performClick();
        waitForView(ChatModel.class);
        waitForRow(tmpActivity, R.id.lvChat, "Are you there?");
        tmpActivity.onBackPressed();
        waitForView(MessagesListModel.class);
        waitForRow(tmpActivity, R.id.lvMessages, "Anna");
        tmpActivity.onBackPressed();
        waitForView(GameManager.class);
    }

}
