package p4t.smdg.modules.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p4t.smdg.R;
import p4t.smdg.SMActivity;
import p4t.smdg.StartAppTest;
import p4t.smdg.modules.auth.OnboardingTest;
import p4t.smdg.modules.payments.BuyPremiumJobTest;
import p4t.smdg.modules.payments.BuyPremiumManager;
import standin.StandIns;

/**
 * The one-time wizards: the payment wizard shows once and Continue closes it (Back closes the
 * level-2 wizard in SuperGameJobTest).
 */
@RunWith(RobolectricTestRunner.class)
public class WizardJobTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandIns.start();
    }

    public static void waitForWizard(final SMActivity pActivity, final boolean pShown) throws Exception {
        OnboardingTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View tmpHeader = pActivity.findViewById(R.id.txtWizardHeader);
                return pShown == (tmpHeader != null && tmpHeader.isShown());
            }
        });
    }

    @Test
    public void aWizardShowsOnceAndContinueClosesIt() throws Exception {
        final SMActivity tmpActivity = OnboardingTest.online("1004", R.id.btnMale);
        // the payment wizard comes with the buy-premium screen
        BuyPremiumJobTest.openPayments(tmpActivity);
        waitForWizard(tmpActivity, true);
        assertEquals("Attention", ((TextView) tmpActivity.findViewById(R.id.txtWizardHeader)).getText().toString());
        tmpActivity.findViewById(R.id.btnContinue).performClick();
        waitForWizard(tmpActivity, false);
        BuyPremiumManager.hidePayments();
        StartAppTest.idle();
        BuyPremiumJobTest.openPayments(tmpActivity);
        for (int i = 0; i < 50; i++) StartAppTest.idle();
        assertNull(tmpActivity.findViewById(R.id.txtWizardHeader));
    }
}
