// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono.parser;

import com.wanasit.chrono.ChronoOption;
import com.wanasit.chrono.ParsedDateComponent.Components;
import com.wanasit.chrono.ParsedResult;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 calendar dates: "2026-12-25". A time after the date is ignored.
 */
public class ISODateParser extends Parser {
    private static final Pattern PATTERN = Pattern.compile("(?<![\\w-])(\\d{4})-(\\d{1,2})-(\\d{1,2})(?!\\d)");

    @Override
    protected Pattern getPattern() {
        return PATTERN;
    }

    @Override
    protected ParsedResult extract(String text, Date ref, Matcher matcher, ChronoOption options) {
        ParsedResult result = new ParsedResult(this, matcher.start(), matcher.group());
        result.start.assign(Components.Year, Integer.parseInt(matcher.group(1)));
        result.start.assign(Components.Month, Integer.parseInt(matcher.group(2)));
        result.start.assign(Components.DayOfMonth, Integer.parseInt(matcher.group(3)));
        return result;
    }
}
