package p4t.smdg.core.framework;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Время, сверенное с сервером.
 */
public class DateManager {

    // Server time less device time, in milliseconds.
    private long mServerOffset = 0;

    //singltone
    ///////////////////////////////////////////////////////////////////////////////////////////
    private static DateManager mInstance = null;

    public static DateManager getInstance() {
        if (mInstance == null) {
            mInstance = new DateManager();
        }
        return mInstance;
    }

    protected DateManager() {
    }
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The server's clock, UTC milliseconds.
     */
    public void setDate(long pUtcMillis) {
        mServerOffset = pUtcMillis - System.currentTimeMillis();
    }

    /**
     * Now, by the server's clock.
     */
    public Date getDateGMT() {
        return new Date(System.currentTimeMillis() + mServerOffset);
    }

    /**
     * That GMT moment as wall-clock time in the device's time zone.
     */
    public Date getDateByTimeZone(long pGmtMillis) {
        return new Date(pGmtMillis + TimeZone.getDefault().getOffset(pGmtMillis));
    }

    public String getTimeStringNoSeconds(Date pDate) {
        SimpleDateFormat tmpFormat = new SimpleDateFormat("HH:mm", Locale.US);
        tmpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return tmpFormat.format(pDate);
    }
}
