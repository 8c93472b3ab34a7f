package p4t.smdg.modules.update;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.payments.BuyPremiumJobTest;
import p4t.smdg.modules.super_game.SuperGameJobTest;
import standin.GameRooms;
import standin.Gate;
import standin.StandIns;

/**
 * Update on the offer: the file of the version on offer is fetched, and one not signed like the
 * installed app is refused with the loading error.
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
}
