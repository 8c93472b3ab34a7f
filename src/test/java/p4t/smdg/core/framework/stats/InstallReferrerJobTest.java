package p4t.smdg.core.framework.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import p4t.smdg.StartAppTest;

/**
 * The install referrer that the store hands the app is stored, and marked sent once it is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerJobTest {

    @Test
    public void theReferrerIsStoredAndSentOnce() throws Exception {
        StartAppTest.launch();
        assertFalse(AppInstallReceiver.isSent());
        new AppInstallReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friends"));
        assertEquals("utm_source=friends", AppInstallReceiver.get());
        assertTrue(AppInstallReceiver.isSent());
    }
}
