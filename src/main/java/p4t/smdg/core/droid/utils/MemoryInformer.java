/*
 * Logs memory figures through Out._l: the device's available memory with the app's memory class,
 * the Dalvik PSS of the current process, and the serialized size of an object. All methods share
 * one ActivityManager and one reusable MemoryInfo held in static fields, which are built when the
 * class loads from GeneralInfo.getInstance().getAppContext(), so that context must exist before
 * first use.
 */
package p4t.smdg.core.droid.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import p4t.smdg.core.framework.GeneralInfo;

/*****************************************************************
 * Сбор информации по потреблению памяти устройством и приложением
 *
 *****************************************************************/

public class MemoryInformer {

    private static final boolean CAN_SHOW = true;
    private static Context mContext = GeneralInfo.getInstance().getAppContext();
    /**
     * Shared by every getMemoryInfo call; ActivityManager.getMemoryInfo overwrites its fields each
     * time.
     */
    private static ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo();
    private static ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

    public static long getMemoryInfo() {
        mActivityManager.getMemoryInfo(mMemoryInfo);
        // Integer division by 1048576 turns bytes into whole mebibytes and truncates, e.g.
        // 1,610,612,735 bytes gives 1535, not 1536.
        long tmpAvalebleMemory = (mMemoryInfo.availMem / 1048576L);
        // Доступная память
        Out._l("sm_blmc :: MemoryInformer ::----- Avaleble Memory = " + tmpAvalebleMemory);
        // Максимальная память приложения
        Out._l("sm_blmc :: MemoryInformer ::----- App Memory = " + mActivityManager.getMemoryClass());
        return tmpAvalebleMemory;
    }

    public static void getAppMemoryInfo(String additionalTag) {
        if (additionalTag == null) additionalTag = "";
        int pids[] = {android.os.Process.myPid()};
        // getProcessMemoryInfo returns one entry per requested pid, so index 0 belongs to this
        // process; dalvikPss is reported in kilobytes.
        Debug.MemoryInfo tmpMemInfo = mActivityManager.getProcessMemoryInfo(pids)[0];
        Out._l("sm_blmc :: MemoryInformer (" + additionalTag + ")= " + tmpMemInfo.dalvikPss);
    }

    /**
     * Measures an object by Java-serializing it into memory and logging the byte count; if
     * writeObject throws, for example because ser is not Serializable, the trace is printed and
     * the bytes written before the failure are logged.
     */
    public static void getObjectSize(String objectName, Object ser) {
        ObjectOutputStream tmpOutputStream = null;
        ByteArrayOutputStream tmpByteArrayOutputStream = null;
        try {
            tmpByteArrayOutputStream = new ByteArrayOutputStream();
            tmpOutputStream = new ObjectOutputStream(tmpByteArrayOutputStream);
            tmpOutputStream.writeObject(ser);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the object stream flushes its buffered block data into the byte array, so
            // the size read below counts everything written.
            if (tmpOutputStream != null) {
                try {
                    tmpOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            Out._l("sm_os :: MemoryInformer :: " + objectName + " = " + tmpByteArrayOutputStream.size());
        } finally {
            try {
                tmpByteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
