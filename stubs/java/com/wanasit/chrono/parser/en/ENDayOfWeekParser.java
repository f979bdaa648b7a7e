// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono.parser.en;

import com.wanasit.chrono.ChronoOption;
import com.wanasit.chrono.ParsedDateComponent.Components;
import com.wanasit.chrono.ParsedResult;
import com.wanasit.chrono.parser.Parser;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A weekday with an optional "this", "last" or "next": "Friday", "next wed". Group 1 is the
 * qualifier (null if absent), group 2 the weekday name. Subclasses may override extract to give
 * the qualifiers other meanings.
 */
public class ENDayOfWeekParser extends Parser {
    private static final Pattern PATTERN = Pattern.compile(
            "(?<!\\w)(?:(this|last|next)\\s+)?"
                    + "(sunday|sun|monday|mon|tuesday|tues|tue|wednesday|wed"
                    + "|thursday|thurs|thur|thu|friday|fri|saturday|sat)(?!\\w)",
            Pattern.CASE_INSENSITIVE);

    @Override
    protected Pattern getPattern() {
        return PATTERN;
    }

    /**
     * The weekday itself is known; the date is implied as that day in the reference's
     * Sunday-to-Saturday week, a week earlier for "last" and a week later for "next".
     */
    @Override
    protected ParsedResult extract(String text, Date ref, Matcher matcher, ChronoOption options) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTime(ref);
        int dayOfWeek = ENDateNames.dayOfWeek(matcher.group(2));
        int days = dayOfWeek - calendar.get(Calendar.DAY_OF_WEEK);
        String qualifier = matcher.group(1);
        if ("last".equalsIgnoreCase(qualifier)) {
            days -= 7;
        } else if ("next".equalsIgnoreCase(qualifier)) {
            days += 7;
        }
        calendar.add(Calendar.DAY_OF_MONTH, days);
        ParsedResult result = new ParsedResult(this, matcher.start(), matcher.group());
        result.start.assign(Components.DayOfWeek, dayOfWeek);
        result.start.imply(Components.Year, calendar.get(Calendar.YEAR));
        result.start.imply(Components.Month, calendar.get(Calendar.MONTH) + 1);
        result.start.imply(Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
        return result;
    }
}
