// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono.parser.en;

import java.util.Calendar;
import java.util.Locale;

/**
 * English weekday and month names, full or shortened to at least three letters ("wed", "thurs",
 * "sept"), in any case.
 */
public class ENDateNames {
    private static final String[] WEEKDAYS = {
            "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
    private static final String[] MONTHS = {
            "january", "february", "march", "april", "may", "june",
            "july", "august", "september", "october", "november", "december"};

    /** @return the Calendar day-of-week number, e.g. Calendar.WEDNESDAY for "Wednesday" */
    public static int dayOfWeek(String name) {
        return Calendar.SUNDAY + indexOf(WEEKDAYS, name);
    }

    /** @return the month number, 1 for January */
    public static int month(String name) {
        return 1 + indexOf(MONTHS, name);
    }

    private static int indexOf(String[] names, String name) {
        String lower = name.toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < names.length; i++) {
            if (lower.length() >= 3 && names[i].startsWith(lower)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Not an English weekday or month name: " + name);
    }
}
