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
 * US-style month/day/year: "12/25/2026", "12/25/26" (00-49 is 20xx, 50-99 is 19xx). Without a
 * year, "12/25", the reference's year is implied.
 */
public class ENSlashDateParser extends Parser {
    private static final Pattern PATTERN =
            Pattern.compile("(?<![\\w/])(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}|\\d{2}))?(?![\\w/])");

    @Override
    protected Pattern getPattern() {
        return PATTERN;
    }

    @Override
    protected ParsedResult extract(String text, Date ref, Matcher matcher, ChronoOption options) {
        ParsedResult result = new ParsedResult(this, matcher.start(), matcher.group());
        result.start.assign(Components.Month, Integer.parseInt(matcher.group(1)));
        result.start.assign(Components.DayOfMonth, Integer.parseInt(matcher.group(2)));
        if (matcher.group(3) == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(ref);
            // This always takes the reference's year. Real chrono picks the year that puts the
            // date nearest the reference.
            result.start.imply(Components.Year, calendar.get(Calendar.YEAR));
        } else {
            int year = Integer.parseInt(matcher.group(3));
            if (matcher.group(3).length() == 2) {
                year += year < 50 ? 2000 : 1900;
            }
            result.start.assign(Components.Year, year);
        }
        return result;
    }
}
