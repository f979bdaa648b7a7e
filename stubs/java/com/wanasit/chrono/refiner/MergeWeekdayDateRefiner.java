// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono.refiner;

import com.wanasit.chrono.ChronoOption;
import com.wanasit.chrono.ParsedResult;
import com.wanasit.chrono.parser.en.ENDayOfWeekParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Joins a weekday directly followed by a date, "Friday, December 25, 2026", into one result
 * for that date, so the weekday alone is not taken for the coming Friday.
 */
public class MergeWeekdayDateRefiner implements Refiner {
    private static final Pattern GAP = Pattern.compile("[\\s,]*");

    @Override
    public List<ParsedResult> refine(String text, List<ParsedResult> results, ChronoOption options) {
        List<ParsedResult> merged = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            ParsedResult result = results.get(i);
            ParsedResult next = i + 1 < results.size() ? results.get(i + 1) : null;
            if (next != null
                    && result.parser instanceof ENDayOfWeekParser
                    && !(next.parser instanceof ENDayOfWeekParser)
                    && next.index >= result.end()
                    && GAP.matcher(text.substring(result.end(), next.index)).matches()) {
                ParsedResult joined = new ParsedResult(next.parser, result.index, text.substring(result.index, next.end()));
                joined.start = next.start;
                merged.add(joined);
                i++;
            } else {
                merged.add(result);
            }
        }
        return merged;
    }
}
