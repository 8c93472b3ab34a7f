package p4t.smdg.modules.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static p4t.smdg.modules.payments.BuyPremiumJobTest.alert;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import p4t.smdg.PartnerBuild;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.core.framework.money.purchases.indosat.IndosatSmsProcessor;
import p4t.smdg.modules.auth.OnboardingTest;
import standin.GameRooms;
import standin.StandIns;

/**
 * An Indosat build: the subscription SMS goes to Indosat's number, and an unpaid status check shows
 * the failure and forgets the pending purchase; like every build outside Google Play, it makes its
 * home-screen shortcut once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PartnerBuild.class)
public class IndosatSubscriptionJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
        PartnerBuild.sPartner = "2";
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
    }

    @Test
    public void theSubscriptionSmsGoesToIndosatAndAnUnpaidCheckShowsTheFailure() throws Exception {
        SMActivity tmpActivity = OnboardingTest.onlineWithFacebook("2004", R.id.btnMale);
        ShadowSmsManager.TextSmsParams tmpSms = SmsSubscriptionJobTest.subscribe(tmpActivity);
        assertEquals("98890", tmpSms.getDestinationAddress());
        assertTrue(tmpSms.getText(), tmpSms.getText().startsWith("REG SWM3"));
        assertNotNull(IndosatSmsProcessor.getSms());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1200));
        alert(tmpActivity.getString(R.string.premium_payment_fail));
        assertNull(IndosatSmsProcessor.getSms());
    }

    @Test
    public void aBuildOutsideGooglePlayMakesTheShortcutOnce() throws Exception {
        StartAppTest.launch();
        StartAppTest.startAgain();
        int tmpShortcuts = 0;
        for (Intent tmpBroadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(tmpBroadcast.getAction())) tmpShortcuts++;
        }
        assertEquals(1, tmpShortcuts);
    }
}
