/*
 * Installs a process-wide handler for uncaught exceptions that reports the crash to
 * BugSenseHandler and YandexMetrica, schedules a copy of the intent from UI.getUIContext() to
 * relaunch two seconds later with the WERE_CRASH extra, and then kills the process. On the next
 * start, init finds that extra, removes it and raises an alert before installing the handler
 * again.
 */
package p4t.smdg.core.droid.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.bugsense.trace.BugSenseHandler;
import com.yandex.metrica.YandexMetrica;

import p4t.smdg.R;
import p4t.smdg.core.droid.ui.UI;
import p4t.smdg.core.framework.GeneralInfo;

/*******************************************************************
 * Heandler отлова ошибки runtime и перезапуска приложения
 *
 *******************************************************************/


public class RestartHandler {

    public static final String WERE_CRASH = "WERE_CRASH";

    private static Thread.UncaughtExceptionHandler mOnRuntimeError=new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();
            // The Throwable's frames are copied onto a fresh Exception, which is what gets sent;
            // its type and message are not carried over.
            Exception tmpEx = new Exception();
            tmpEx.setStackTrace(ex.getStackTrace());
            BugSenseHandler.sendException(tmpEx);
            try {
                YandexMetrica.reportUnhandledException(ex);
            } catch (Exception ex1) {
                Out.err(ex1);
            }
            Intent tmpIntent = new Intent(UI.getUIContext().getIntent());
            tmpIntent.putExtra(WERE_CRASH, true);
            // FLAG_ONE_SHOT lets the pending intent fire once, and FLAG_IMMUTABLE keeps the
            // receiver from changing the intent and its extras.
            PendingIntent tmpPIntent = PendingIntent.getActivity(UI.getUIContext().getBaseContext(), 0, tmpIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager tmpAlarmManager = (AlarmManager) GeneralInfo.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake the device; setting it 2000 ms ahead lets
            // the relaunch outlive the process killed below.
            tmpAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+2000, tmpPIntent);

            System.gc();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(2);
        }
    };

    public static void init () {
        // Removing the extra keeps a later init on the same intent from showing the alert again.
        if (UI.getUIContext().getIntent().hasExtra(WERE_CRASH)) {
            UI.getUIContext().getIntent().removeExtra(WERE_CRASH);
            UI.createSystemAlert(R.string.app_error);
        }
        Thread.setDefaultUncaughtExceptionHandler(mOnRuntimeError);
    }

    /**
     * Posts a division by zero that throws ArithmeticException ten seconds later to exercise the
     * handler; new Handler() binds to the calling thread's Looper, so it must be called from a
     * thread that has one.
     */
    public static void test() {
        android.os.Handler tmpHandler = new android.os.Handler();
        tmpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {int i = 4 / 0;
            }
        }, 10000);
    }
}
