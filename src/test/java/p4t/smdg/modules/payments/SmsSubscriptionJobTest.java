package p4t.smdg.modules.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static p4t.smdg.modules.payments.BuyPremiumJobTest.alert;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.me;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSmsManager;

import p4t.smdg.PartnerBuild;
import p4t.smdg.Peer;
import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.money.purchases.m_touche.MToucheSmsProcessor;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.super_game.SuperGameJobTest;
import standin.GameRooms;
import standin.Gate;
import standin.StandIns;

/**
 * An M-Touche build: the subscription goes out as an SMS and its result comes back from the server,
 * unpaid through the status check, or as a payment message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PartnerBuild.class)
public class SmsSubscriptionJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
        PartnerBuild.sPartner = "1";
        GameRooms.sPartnerWait = Long.MAX_VALUE / 2;
    }

    // (a build for these partners logs in with Facebook alone)

    /** Opens the buy-premium screen of an SMS partner, taps its subscribe button and returns the SMS sent. */
    public static ShadowSmsManager.TextSmsParams subscribe(final SMActivity pActivity) throws Exception {
        pActivity.findViewById(R.id.rlCoinsItem).performClick();
        SuperGameJobTest.waitForShown(pActivity, R.id.btnGet);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        pActivity.findViewById(R.id.btnGet).performClick();
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pActivity.findViewById(R.id.pager) == null
                        && shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null;
            }
        });
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void theSubscriptionSmsGoesOutAndAnUnpaidCheckInTheBackgroundNotifiesTheFailure() throws Exception {
        SMActivity tmpActivity = OnboardingTest.onlineWithFacebook("2001", R.id.btnMale);
        ShadowSmsManager.TextSmsParams tmpSms = subscribe(tmpActivity);
        assertEquals("93828", tmpSms.getDestinationAddress());
        assertTrue(tmpSms.getText(), tmpSms.getText().startsWith("REG SWM3"));
        assertNotNull(MToucheSmsProcessor.getSms());

        // the status check after its delay, with the app in the background: the gate never saw a payment
        StartAppTest.sController.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1200));
        final ShadowNotificationManager tmpNotifications = shadowOf((NotificationManager) tmpActivity.getSystemService(Context.NOTIFICATION_SERVICE));
        final String tmpFail = tmpActivity.getString(R.string.premium_payment_fail);
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tmpNotifications.size() == 1
                        && tmpFail.equals(tmpNotifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
            }
        });
        StartAppTest.sController.resume();
        alert(tmpFail);
        assertEquals(0, tmpNotifications.size());
        assertNull(MToucheSmsProcessor.getSms());
        assertEquals(0, GeneralInfo.getInstance().getVIPseconds());
    }

    @Test
    public void aPaymentMessageGetsTheVipTimeAndTheTimerOffersToUnsubscribe() throws Exception {
        SMActivity tmpActivity = OnboardingTest.onlineWithFacebook("2003", R.id.btnMale);
        subscribe(tmpActivity);
        // this test alone lets the gate know of a paid subscription
        Gate.paidUntil(me(), System.currentTimeMillis() / 1000 + 3 * 86400);
        new Peer("0xC00000000000000L3003").say(me(), "1_" + MToucheSmsProcessor.getSms().mUniqueId, 25);
        AlertDialog tmpOk = alert(tmpActivity.getString(R.string.alert_premium_ok_left) + " 72 " + tmpActivity.getString(R.string.alert_premium_ok_right));
        assertTrue(GeneralInfo.getInstance().getVIPseconds() > 2 * 86400);
        assertNull(MToucheSmsProcessor.getSms());

        tmpOk.dismiss();
        tmpActivity.findViewById(R.id.rlCoinsItem).performClick();
        SuperGameJobTest.waitForShown(tmpActivity, R.id.txtPremiumUnsub);
        tmpActivity.findViewById(R.id.txtPremiumUnsub).performClick();
        assertEquals("UNREG SWM3", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}
