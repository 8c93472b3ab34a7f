package p4t.smdg.modules.update;

import static org.junit.Assert.assertTrue;


import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.game.SpeedDatingJobTest;
import standin.GameRooms;
import standin.Gate;
import standin.StandIns;

/**
 * An offered version that is not newer than the installed one shows no update overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNotNewerTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Test
    public void aVersionNotNewerShowsNothing() throws Exception {
        Gate.sVersion.put("ver", 1);
        try {
            GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
            final SMActivity tmpActivity = OnboardingTest.online("1002", R.id.btnFemale);
            final int tmpAsked = Collections.frequency(Gate.requests(), "proj.mobile.getVersionInd");
            OnboardingTest.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return Collections.frequency(Gate.requests(), "proj.mobile.getVersionInd") > tmpAsked;
                }
            });
            SpeedDatingJobTest.card(tmpActivity);
            assertTrue(tmpActivity.findViewById(R.id.txtUpdateDesc) == null);
        } finally {
            Gate.sVersion.put("ver", 2);
        }
    }
}
