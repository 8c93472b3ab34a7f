package p4t.smdg.modules.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.game.SpeedDatingJobTest;
import p4t.smdg.modules.super_game.SuperGameJobTest;
import standin.GameRooms;
import standin.Gate;
import standin.StandIns;

/**
 * The update check of the game view: a newer version on offer shows the overlay, Cancel closes it,
 * and the check runs at most once a day.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Test
    public void aNewerVersionIsOfferedOnceADay() throws Exception {
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
        final SMActivity tmpActivity = OnboardingTest.online("1001", R.id.btnMale);
        SuperGameJobTest.waitForShown(tmpActivity, R.id.txtUpdateDesc);
        assertTrue(((TextView) tmpActivity.findViewById(R.id.txtUpdateDesc)).getText().toString().contains("faster chats"));
        tmpActivity.findViewById(R.id.btnCancel).performClick();
        StartAppTest.idle();
        assertTrue(tmpActivity.findViewById(R.id.txtUpdateDesc) == null || !tmpActivity.findViewById(R.id.txtUpdateDesc).isShown());

        // the user leaves the app (its speed-dating cards go with it); the same day, the next start asks no more
        StartAppTest.sController.pause().stop().destroy();
        SMActivity tmpSecond = StartAppTest.startAgain();
        SpeedDatingJobTest.card(tmpSecond);
        assertEquals(1, Collections.frequency(Gate.requests(), "proj.mobile.getVersionInd"));
    }
}
