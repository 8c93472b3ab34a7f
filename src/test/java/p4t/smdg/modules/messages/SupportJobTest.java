package p4t.smdg.modules.messages;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.modules.auth.OnboardingTest;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;
import p4t.smdg.modules.communicator.chat.ChatModel;
import standin.StandIns;

/**
 * The support account greets a new user; its messages are never locked.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Test
    public void supportWelcomesANewUserAndIsNeverLocked() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1005", R.id.btnFemale);
        tmpActivity.findViewById(R.id.flMenuIconMsg).performClick();
        waitForView(MessagesListModel.class);
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tmpActivity.findViewById(R.id.rlSupportPlank) != null;
            }
        });
        tap(tmpActivity.findViewById(R.id.rlSupportPlank));
        waitForView(ChatModel.class);
        // the male support writes to a female user; a user without VIP reads it
        waitForText(tmpActivity, R.id.txtUserCardName, "Support");
        waitForRow(tmpActivity, R.id.lvChat, "Hello! Write to us if you have any questions.");
    }
}
