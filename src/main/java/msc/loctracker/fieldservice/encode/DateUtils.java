package msc.loctracker.fieldservice.encode;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calendar day arithmetic for MessageStore's period start dates.
 */
public class DateUtils {

    /**
     * Adds whole calendar days (negative goes back) in the default time zone, so a day across a
     * daylight saving change keeps the same wall-clock time.
     */
    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Midnight at the start of the day that contains date, as seen in timeZone. A null timeZone
     * means the default one.
     */
    public static Date startOfDay(Date date, TimeZone timeZone) {
        Calendar calendar = timeZone != null ? Calendar.getInstance(timeZone) : Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
