package art.library.utils.common;

import java.util.Calendar;

/**
 * Stand-in for the framework's time helpers used by the M protocol analyser.
 */
public class TimeUtils
{
    /** Local time of the given date; month is 1..12 and year is the full year. */
    public static long toTimestamp(int day, int month, int year, int hour, int minute, int second)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    /** Start of the period of the given length (seconds) that holds this instant. */
    public static long thisperiod(int period)
    {
        long length = Math.max(1, period) * 1000L;
        long now = System.currentTimeMillis();
        return now - (now % length);
    }
}
