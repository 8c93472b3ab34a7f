/*
 * Sets up shared app state once per launch, but only in the process whose name equals
 * THIS_PROCESS_FULL_NAME. That process gets the app context stored in GeneralInfo, a BugSense
 * session, analytics initialization and, when ONE_LOCALE is set, the fixed locale.
 * Application.onCreate runs in every process of the app, so any other process, or a lookup that
 * finds no name, skips all of it.
 */
package p4t.smdg;

import android.app.ActivityManager;
import android.app.Application;

import com.bugsense.trace.BugSenseHandler;

import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.stats.AnalyticsModule;
import p4t.smdg.core.framework.utils.lang.LocaleHelper;

public class SweetMatchApplication extends Application
{
/*##########################################################################################################################################*/
    public static final String THIS_PROCESS_FULL_NAME  = "p4t.smdg";
/*##########################################################################################################################################*/

    @Override
    public void onCreate()
    {
        super.onCreate();
        // An empty name from getCurrentProcessName fails this check, so nothing is initialized in
        // that case.
        if (getCurrentProcessName().equals(THIS_PROCESS_FULL_NAME))
        {
            // The app context must be stored before other code reads it from GeneralInfo,
            // DBManager among them.
            GeneralInfo.getInstance().setAppContext(this);
            BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
            AnalyticsModule.init();
            if (LocaleHelper.ONE_LOCALE)
            {
                LocaleHelper.setNewLocale("in");
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        System.gc();
        super.onLowMemory();
    }

    //PRIVATE

    /**
     * Возвращает имя нашего процесса
     */
    private String getCurrentProcessName()
    {
        // Stays empty when no running process has this pid.
        String currentProcessName = "";
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
        {
            // Matches on pid because the list covers running processes, not only this one.
            if (processInfo.pid == pid)
            {
                currentProcessName = processInfo.processName;
                break;
            }
        }
        return currentProcessName;
    }
}
