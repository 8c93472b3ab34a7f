// Stand-in for com.commonsware.cwac.wakeful.WakefulIntentService of cwac-wakeful (not served by
// any Maven registry). A small working replacement: sendWakefulWork takes a partial wake lock and
// starts the service, which runs doWakefulWork and then releases the lock.
package com.commonsware.cwac.wakeful;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
    private static PowerManager.WakeLock sLock;

    public interface AlarmListener {
        void scheduleAlarms(AlarmManager alarm, PendingIntent pendingIntent, Context context);

        void sendWakefulWork(Context context);

        long getMaxAge();
    }

    public WakefulIntentService(String pName) {
        super(pName);
    }

    protected abstract void doWakefulWork(Intent intent);

    public static void sendWakefulWork(Context pContext, Class<?> pService) {
        getLock(pContext).acquire();
        pContext.startService(new Intent(pContext, pService));
    }

    /**
     * One reference-counted lock for the process: each send acquires it once, each handled intent
     * releases it once.
     */
    private static synchronized PowerManager.WakeLock getLock(Context pContext) {
        if (sLock == null) {
            PowerManager tmpPowerManager = (PowerManager) pContext.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sLock = tmpPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService:work");
        }
        return sLock;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock tmpLock = getLock(this);
            if (tmpLock.isHeld())
                tmpLock.release();
        }
    }
}
