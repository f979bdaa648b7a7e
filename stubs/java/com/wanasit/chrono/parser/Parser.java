// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono.parser;

import com.wanasit.chrono.ChronoOption;
import com.wanasit.chrono.ParsedResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds every match of its pattern in a text and turns each one into a result.
 */
public abstract class Parser {
    /** The expressions this parser reads. The whole match is the expression. */
    protected abstract Pattern getPattern();

    /** @return the result for one match, or null to skip it */
    protected abstract ParsedResult extract(String text, Date ref, Matcher matcher, ChronoOption options);

    public List<ParsedResult> execute(String text, Date ref, ChronoOption options) {
        List<ParsedResult> results = new ArrayList<>();
        Matcher matcher = getPattern().matcher(text);
        while (matcher.find()) {
            ParsedResult result = extract(text, ref, matcher, options);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }
}
