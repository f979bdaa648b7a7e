// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono.parser.en;

import com.wanasit.chrono.ChronoOption;
import com.wanasit.chrono.ParsedDateComponent.Components;
import com.wanasit.chrono.ParsedResult;
import com.wanasit.chrono.parser.Parser;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "today", "tomorrow" and "yesterday", counted from the reference date.
 */
public class ENCasualDateParser extends Parser {
    /**
     * Real chrono also reads words such as now, tonight and last night. Only these three are
     * matched here.
     */
    private static final Pattern PATTERN =
            Pattern.compile("(?<!\\w)(today|tomorrow|yesterday)(?!\\w)", Pattern.CASE_INSENSITIVE);

    @Override
    protected Pattern getPattern() {
        return PATTERN;
    }

    @Override
    protected ParsedResult extract(String text, Date ref, Matcher matcher, ChronoOption options) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ref);
        String word = matcher.group(1).toLowerCase();
        if (word.equals("tomorrow")) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else if (word.equals("yesterday")) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        ParsedResult result = new ParsedResult(this, matcher.start(), matcher.group());
        result.start.assign(Components.Year, calendar.get(Calendar.YEAR));
        result.start.assign(Components.Month, calendar.get(Calendar.MONTH) + 1);
        result.start.assign(Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
        return result;
    }
}
