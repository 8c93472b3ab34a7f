package p4t.smdg.modules.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.payments.BuyPremiumJobTest;
import p4t.smdg.modules.super_game.SuperGameJobTest;
import standin.GameRooms;
import standin.Gate;
import standin.StandIns;

/**
 * Update on the offer: the file of the version on offer is fetched, and one not signed like the
 * installed app is refused with the loading error; the overlay closed while the download's progress
 * is still to show goes quietly.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @Test
    public void theOfferedFileIsFetchedAndRefusedWhenNotSignedLikeTheApp() throws Exception {
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
        SMActivity tmpActivity = OnboardingTest.online("1004", R.id.btnMale);
        SuperGameJobTest.waitForShown(tmpActivity, R.id.btnUpdate);
        tmpActivity.findViewById(R.id.btnUpdate).performClick();
        BuyPremiumJobTest.alert(tmpActivity.getString(R.string.error_while_loading));
        assertEquals(Gate.sVersion.getInt("size"), new File(Environment.getExternalStorageDirectory(), "SweetMatch.apk").length());
    }

    @Test
    public void theOverlayClosedDuringTheDownloadGoesWithoutACrash() throws Exception {
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
        SMActivity tmpActivity = OnboardingTest.online("1006", R.id.btnMale);
        SuperGameJobTest.waitForShown(tmpActivity, R.id.btnUpdate);
        File tmpFile = new File(Environment.getExternalStorageDirectory(), "SweetMatch.apk");
        tmpActivity.findViewById(R.id.btnUpdate).performClick();
        // the file comes in while the screen has yet to show its progress; then the user closes the overlay
        for (int i = 0; i < 1500 && tmpFile.length() < Gate.sVersion.getInt("size"); i++) {
            Thread.sleep(10);
        }
        assertEquals(Gate.sVersion.getInt("size"), tmpFile.length());
        tmpActivity.findViewById(R.id.btnCancel).performClick();
        StartAppTest.idle();
        assertTrue(tmpActivity.findViewById(R.id.btnUpdate) == null || !tmpActivity.findViewById(R.id.btnUpdate).isShown());
        assertFalse(tmpActivity.isFinishing());
    }
}
