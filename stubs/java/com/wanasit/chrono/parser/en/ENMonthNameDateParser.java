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
 * Month name, day, then an optional year: "Dec 25 2026", "December 25, 2026", "Dec. 25th".
 * Without a year the reference's year is implied.
 */
public class ENMonthNameDateParser extends Parser {
    private static final Pattern PATTERN = Pattern.compile(
            "(?<!\\w)(january|jan|february|feb|march|mar|april|apr|may|june|jun|july|jul"
                    + "|august|aug|september|sept|sep|october|oct|november|nov|december|dec)\\.?"
                    + "\\s+(\\d{1,2})(?:st|nd|rd|th)?(?:,?\\s+(\\d{4}))?(?!\\w)",
            Pattern.CASE_INSENSITIVE);

    @Override
    protected Pattern getPattern() {
        return PATTERN;
    }

    @Override
    protected ParsedResult extract(String text, Date ref, Matcher matcher, ChronoOption options) {
        ParsedResult result = new ParsedResult(this, matcher.start(), matcher.group());
        result.start.assign(Components.Month, ENDateNames.month(matcher.group(1)));
        result.start.assign(Components.DayOfMonth, Integer.parseInt(matcher.group(2)));
        if (matcher.group(3) == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(ref);
            // This always takes the reference's year. Real chrono picks the year that puts the
            // date nearest the reference, so "Dec 25" read in January falls in the previous year
            // there.
            result.start.imply(Components.Year, calendar.get(Calendar.YEAR));
        } else {
            result.start.assign(Components.Year, Integer.parseInt(matcher.group(3)));
        }
        return result;
    }
}
