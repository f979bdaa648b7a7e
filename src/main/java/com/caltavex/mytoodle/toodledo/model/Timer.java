/*
 * Formats task timer values as "H:MM" text. A timer is stored as seconds already counted plus,
 * while running, the epoch second it was started. total() adds the running span to the stored
 * seconds and clamps below at zero, and HourMinute splits the result into hours and rounded
 * minutes. Hours are not zero-padded, while minutes always show two digits.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.text.DecimalFormat;

/**
 * Utility for formatting timer seconds value.
 *
 */
public class Timer {
    private static DecimalFormat minuteFormat = new DecimalFormat("00");
    private static DecimalFormat hourFormat = new DecimalFormat("0");

    public static String toText(Task t, boolean emptyIfNone) {
        return toText(t.timer, t.timeron, emptyIfNone);
    }
    /**
     * The total is computed first, but the blank result is chosen from the raw inputs, so a
     * stopped timer at zero gives "" only when emptyIfNone is set. Otherwise it gives "0:00".
     */
    public static String toText(long timer, long timeron, boolean emptyIfNone) {
        int secs = total(timer, timeron);
        if (timer==0 && timeron==0 && emptyIfNone) {
            return "";
        }
        HourMinute hm = HourMinute.fromSeconds(secs);
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(hourFormat.format(hm.getHour()))
                .append(":")
                .append(minuteFormat.format(hm.getMinute()));
        if(timeron != 0) {
            sbuf.append(", Timer on");
        }
        return sbuf.toString();
    }
    public static String toText(int seconds) {
        HourMinute hm = HourMinute.fromSeconds(seconds);
        return hourFormat.format(hm.getHour()) +
                    ":" + minuteFormat.format(hm.getMinute());
    }

    public static int total(Task t) {
        return total(t.timer, t.timeron);
    }

    /**
     * With a nonzero timeron, elapsed seconds since that start are added, e.g. timer=120 and
     * timeron 300 seconds before now give 420. A result below zero, such as from a start time in
     * the future, is returned as 0.
     */
    public static int total(long timer, long timeron) {
        long secs = System.currentTimeMillis()/1000;
        int totalSecs = (int)timer;
        if(timeron > 0) {
            totalSecs += (secs-timeron); // add the time since timer started
        }
        return (totalSecs < 0)?0:totalSecs;
    }

    public static class HourMinute {
        private int hours;
        private int minutes;

        public static HourMinute fromSeconds(int seconds) {
            HourMinute hm = new HourMinute();
            hm.hours = seconds/3600;
            // Leftover seconds are rounded to the nearest minute, e.g. 3725 gives hours 1 and
            // 125/60≈2.08, which rounds to 2, so the text is "1:02".
            hm.minutes = (int)Math.round(((double)seconds-(((double)hm.hours*60*60))) / 60);
            // 59 minutes 40 seconds rounds up to the next hour.
            if (hm.minutes == 60) {
                hm.hours++;
                hm.minutes = 0;
            }
            return hm;
        }

        public int getHour() {
            return hours;
        }
        public int getMinute() {
            return minutes;
        }
    }
}
