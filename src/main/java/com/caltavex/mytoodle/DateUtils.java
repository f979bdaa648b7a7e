/*
 * Static helpers for formatting times and converting between UTC and local wall-clock millis and
 * seconds, plus calendar arithmetic that starts from today's midnight. Across the conversions, 0
 * stands for "no date" and is passed through unchanged.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static String timeFormat = "h:mm a";
    public static String dateFormat = "MM/dd/yy";

    public static String formatDate(Long time, Context context) {
        java.text.DateFormat df = DateFormat.getDateFormat(context);
        Date date = new Date(time);
        return df.format(date);
    }

    public static String formatTime(Long time) {
        java.text.DateFormat df = new SimpleDateFormat(timeFormat, Locale.getDefault());
        Date date = new Date(time);
        return df.format(date);
    }

    /**
     * Setting both HOUR and HOUR_OF_DAY to 0, along with the smaller fields, moves the calendar to
     * midnight of its own day.
     */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Uses the default zone's offset at the present instant, not at millis; in a zone one hour
     * ahead of UTC, 0 becomes 3600000.
     */
    public static long toLocalMillis(long millis) {
        return TimeZone.getDefault().getOffset((new Date().getTime())) + millis;
    }

    public static long toUtcMillis(long millis) {
        return millis - TimeZone.getDefault().getOffset((new Date().getTime()));
    }

    /**
     * Moves the instant to local noon before shifting it, then truncates to seconds.
     */
    public static long toNoonEpochSeconds(long utcMillis) {
        return utcMillis != 0 ? toLocalMillis(toNoon(utcMillis)) / 1000 : 0;
    }

    public static long toLocalEpochSeconds(long utcMillis) {
        return utcMillis != 0 ? toLocalMillis(utcMillis) / 1000 : 0;
    }

    public static long secondsToUtcMillis(long secs) {
        return secs != 0 ? toUtcMillis(secs * 1000) : 0;
    }

    /**
     * Takes the calendar day from the first argument and the hour, minute and second from the
     * second, both read as UTC; the result is in millis. For example, 86400 and 34200 give
     * 86400000 + 34200000 = 120600000, which is day two at 09:30 UTC. A date of 0 or less returns
     * 0.
     */
    public static long combineDateAndTime(long nowDateUtcSeconds, long nowTimeLocalSeconds) {
        long ret = 0;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (nowDateUtcSeconds > 0) {
            cal.setTimeInMillis(nowDateUtcSeconds * 1000);
            if (nowTimeLocalSeconds > 0) {
                Calendar calTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // UTC
                calTime.setTimeInMillis(nowTimeLocalSeconds * 1000);

                cal.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
                cal.set(Calendar.SECOND, calTime.get(Calendar.SECOND));
            }
            ret = cal.getTimeInMillis();
        }
        return ret;
    }

    public static long toNoon(long utcMillis) {
        // Uses the default zone, so the result is 12:00:00.000 local time on the local day of
        // utcMillis.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(utcMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static int daysBetween(Calendar endDate, Calendar startDate) {
        long mseconds = (endDate.getTimeInMillis() - startDate.getTimeInMillis());
        long millisecondsPerDay = 86400000;
        // Integer division truncates toward zero, so a span of 36 hours gives 1, and an end before
        // the start gives a negative count.
        return (int) (mseconds / millisecondsPerDay);
    }

    public static Calendar getCalendarAfterMonths(int months) {
        // All three helpers count from local midnight today, so for example
        // getCalendarAfterDays(1) is tomorrow at 00:00.
        Calendar cal = Calendar.getInstance();
        clearTime(cal);
        cal.add(Calendar.MONTH, months);
        return cal;
    }

    public static Calendar getCalendarAfterWeeks(int weeks) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);
        cal.add(Calendar.WEEK_OF_YEAR, weeks);
        return cal;
    }

    public static Calendar getCalendarAfterDays(int days) {
        Calendar cal = Calendar.getInstance();
        clearTime(cal);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal;
    }
}
