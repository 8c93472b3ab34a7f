package p4t.smdg.core.droid.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import p4t.smdg.core.framework.AppStateManager;

/**
 * The background message check: a boot sets its repeating alarm; the alarm starts the service under
 * a wake lock, which the service lets go once its work is done.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {

    @Test
    public void afterABootTheCheckRepeats() {
        Application tmpApp = RuntimeEnvironment.getApplication();
        new OnBootReceiver().onReceive(tmpApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm tmpAlarm = shadowOf((AlarmManager) tmpApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(OnBootReceiver.getPeriod(), tmpAlarm.interval);
        assertEquals(OnAlarmReceiver.class.getName(), shadowOf(tmpAlarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmRunsTheMessageCheckUnderAWakeLock() throws Exception {
        Application tmpApp = RuntimeEnvironment.getApplication();
        AppStateManager.setAppIsPaused(false);
        new OnAlarmReceiver().onReceive(tmpApp, new Intent());
        assertNull("no check while the app shows", shadowOf(tmpApp).getNextStartedService());

        AppStateManager.setAppIsPaused(true);
        new OnAlarmReceiver().onReceive(tmpApp, new Intent());

        Intent tmpStarted = shadowOf(tmpApp).getNextStartedService();
        assertEquals(MessagesService.class.getName(), tmpStarted.getComponent().getClassName());
        PowerManager.WakeLock tmpLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(tmpLock.isHeld());

        Robolectric.buildService(MessagesService.class, tmpStarted).create().startCommand(0, 1);
        for (int i = 0; i < 500 && tmpLock.isHeld(); i++) Thread.sleep(10);
        assertFalse("released once doWakefulWork returned", tmpLock.isHeld());
    }
}
