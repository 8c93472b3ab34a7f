package p4t.smdg.modules.payments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static p4t.smdg.modules.payments.BuyPremiumJobTest.*;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.billing.IabHelper;
import p4t.smdg.billing.Purchase;
import p4t.smdg.core.droid.events.GlobalEventDispatcher;
import p4t.smdg.core.droid.events.IEventsListener;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.modules.auth.OnboardingTest;
import standin.Gate;
import standin.StandIns;

/**
 * A paid buy: this test alone makes the store sell and the gate accept what it sold.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyPremiumPaidTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    @After
    public void unpaidAgain() {
        IabHelper.sStore = null;
        Gate.sPaid = null;
    }

    @Test
    public void aPaidBuySetsTheVipTimeAndClosesTheScreen() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1002", R.id.btnFemale);
        IabHelper.sStore = new IabHelper.Store() {
            @Override
            public Purchase buy(String pSku, String pDeveloperPayload) {
                return new Purchase(pSku, pDeveloperPayload);
            }
        };
        Gate.sPaid = pPurchase -> "p4t.smdg.gold".equals(pPurchase.optString("productId"));
        final AtomicInteger tmpHidden = new AtomicInteger();
        GlobalEventDispatcher.getInstance().addEvent("ON_PREMIUM_HIDE", new IEventsListener() {
            @Override
            public void invoke(Object... pArgs) {
                tmpHidden.incrementAndGet();
            }
        });
        ViewPager tmpPager = openPayments(tmpActivity);
        buyButton(tmpPager, R.id.txtPremiumGoldDaysYouGet).performClick();
        alert("Thank you for your purchase!");
        assertTrue(GeneralInfo.getInstance().getVIPseconds() > 6 * 86400);
        assertTrue(tmpHidden.get() > 0);

        // with VIP time the menu's premium item opens the timer, which counts it down
        alert("Thank you for your purchase!").dismiss();
        tmpActivity.findViewById(R.id.rlCoinsItem).performClick();
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView tmpCounter = (TextView) tmpActivity.findViewById(R.id.txtPremiumCounter);
                return tmpCounter != null && tmpCounter.getText().length() > 0;
            }
        });
        TextView tmpCounter = (TextView) tmpActivity.findViewById(R.id.txtPremiumCounter);
        String tmpBefore = tmpCounter.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(tmpBefore + " then " + tmpCounter.getText(), tmpBefore.startsWith("16") && tmpCounter.getText().toString().compareTo(tmpBefore) < 0);
    }
}
