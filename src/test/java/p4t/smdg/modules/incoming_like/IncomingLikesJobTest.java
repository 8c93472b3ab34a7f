package p4t.smdg.modules.incoming_like;

import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.game.GameManager;
import p4t.smdg.modules.game.SpeedDatingJobTest;
import standin.GameRooms;
import standin.StandIns;

/**
 * Likes from other users show on the incoming-like screen one after another; after the last one
 * the game view returns.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingLikesJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** The liker shown once the screen shows one of those names. */
    static String waitForLiker(final SMActivity pActivity, final String... pNames) throws Exception {
        final String[] tmpShown = new String[1];
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView tmpName = (TextView) pActivity.findViewById(R.id.txtNameAndAge);
                for (String tmpLiker : pNames) {
                    if (tmpName != null && tmpName.isShown() && tmpName.getText().toString().startsWith(tmpLiker + ",")) tmpShown[0] = tmpLiker;
                }
                return tmpShown[0] != null;
            }
        });
        return tmpShown[0];
    }

    @Test
    public void likesShowOneByOneAndTheGameReturnsAfterTheLast() throws Exception {
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
        final SMActivity tmpActivity = OnboardingTest.online("1001", R.id.btnMale);
        SpeedDatingJobTest.card(tmpActivity);
        new Peer("0xC00000000000000L3004").say(me(), "t", 8);
        new Peer("0xC00000000000000L3005").say(me(), "t", 8);

        waitForView(IncomingLikeModel.class);
        String tmpFirst = waitForLiker(tmpActivity, "Maria", "Daria");
        tmpActivity.findViewById(R.id.flLikeButton).performClick();
        waitForLiker(tmpActivity, tmpFirst.equals("Maria") ? "Daria" : "Maria");
        tmpActivity.findViewById(R.id.flNextButton).performClick();
        waitForView(GameManager.class);
    }
}
