// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono.parser.en;

import com.wanasit.chrono.parser.Parser;

import java.util.regex.Pattern;

/**
 * A weekday with an optional "this", "last" or "next": "Friday", "next wed". Group 1 is the
 * qualifier (null if absent), group 2 the weekday name. Subclasses give the qualifiers their
 * meaning in extract.
 */
public abstract class ENDayOfWeekParser extends Parser {
    private static final Pattern PATTERN = Pattern.compile(
            "(?<!\\w)(?:(this|last|next)\\s+)?"
                    + "(sunday|sun|monday|mon|tuesday|tues|tue|wednesday|wed"
                    + "|thursday|thurs|thur|thu|friday|fri|saturday|sat)(?!\\w)",
            Pattern.CASE_INSENSITIVE);

    /**
     * This class stays abstract because it has no extract. Real chrono's weekday parser is
     * concrete and works out the date itself.
     */
    @Override
    protected Pattern getPattern() {
        return PATTERN;
    }
}
