/*
 * Formats a Unix timestamp in seconds as "day month 20yy", taking the month name from the app's
 * months array.
 */
package p4t.smdg.core.framework.money.purchases;

import android.content.res.TypedArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

import p4t.smdg.R;
import p4t.smdg.core.framework.GeneralInfo;

public class Utils {

    public static String getDateByTs(long timestampSec) {
        DateFormat tmpFormatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.ENGLISH);
        Calendar tmpCalendar = Calendar.getInstance();
        // Calendar works in milliseconds, so the seconds value is multiplied by 1000.
        tmpCalendar.setTimeInMillis(timestampSec * 1000);

        // The English SHORT date format gives month/day/year tokens. A month token of 3 selects
        // index 2 of the months array, and the day and two-digit year follow.
        StringTokenizer tmpTokens = new StringTokenizer(tmpFormatter.format(tmpCalendar.getTime()), "/");

        TypedArray tmpArrMon = GeneralInfo.getInstance().getAppContext().getResources().obtainTypedArray(R.array.months);
        String tmpMonth = tmpArrMon.getString(Integer.valueOf(tmpTokens.nextToken()) - 1);
        String tmpDay = tmpTokens.nextToken();
        String tmpYear = tmpTokens.nextToken();

        final StringBuilder tmpStringBuilder = new StringBuilder();
        // The year always gets a fixed "20" prefix, so a year token of 99 prints as 2099.
        tmpStringBuilder.append(tmpDay).
                append(" ").
                append(tmpMonth).
                append(" 20").append(tmpYear);

        String tmpDate = tmpStringBuilder.toString();

        // The TypedArray is released only after the month string has been read from it.
        tmpArrMon.recycle();
        tmpStringBuilder.setLength(0);

        return tmpDate;
    }
}
