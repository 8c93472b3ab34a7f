package p4t.smdg.modules.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static p4t.smdg.modules.user_space.UserSpaceJobsTest.*;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.super_game.SuperGameQuitTest;
import standin.StandIns;

/**
 * The buy-premium screen of a Google Play build: it opens on Gold, and with billing as it is (unpaid)
 * a buy ends in the error alert and leaves the button working.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyPremiumJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    /** The buy button of the store page that shows that view. */
    public static View buyButton(ViewPager pPager, int pPageView) {
        for (int i = 0; i < pPager.getChildCount(); i++) {
            View tmpPage = pPager.getChildAt(i);
            if (tmpPage instanceof ViewGroup && tmpPage.findViewById(pPageView) != null) return tmpPage.findViewById(R.id.btnGet);
        }
        return null;
    }

    /** Opens the buy-premium screen from the menu and waits for its Gold page. */
    public static ViewPager openPayments(final SMActivity pActivity) throws Exception {
        pActivity.findViewById(R.id.rlCoinsItem).performClick();
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewPager tmpPager = (ViewPager) pActivity.findViewById(R.id.pager);
                return tmpPager != null && buyButton(tmpPager, R.id.txtPremiumGoldDaysYouGet) != null;
            }
        });
        return (ViewPager) pActivity.findViewById(R.id.pager);
    }

    /** Waits for the alert with that message and returns it. */
    public static AlertDialog alert(final String pMessage) throws Exception {
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog tmpAlert = ShadowAlertDialog.getLatestAlertDialog();
                return tmpAlert != null && tmpAlert.isShowing() && SuperGameQuitTest.message(tmpAlert).equals(pMessage);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aBuyWithoutPaymentEndsInTheErrorAndTheButtonStillWorks() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1001", R.id.btnMale);
        ViewPager tmpPager = openPayments(tmpActivity);
        assertEquals(1, tmpPager.getCurrentItem());

        buyButton(tmpPager, R.id.txtPremiumGoldDaysYouGet).performClick();
        alert("The purchase failed.").dismiss();
        ShadowAlertDialog.reset();
        buyButton(tmpPager, R.id.txtPremiumGoldDaysYouGet).performClick();
        alert("The purchase failed.");
        assertEquals(0, GeneralInfo.getInstance().getVIPseconds());
    }
}
