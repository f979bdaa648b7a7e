// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono;

import com.wanasit.chrono.parser.Parser;

/**
 * One date expression found in a text.
 */
public class ParsedResult {
    /**
     * Real chrono results also hold an end date for ranges. There is none here.
     */
    public final Parser parser;
    /** Position of the expression in the text. */
    public final int index;
    /** The matched expression itself. */
    public final String text;
    /** The date the expression stands for. */
    public ParsedDateComponent start = new ParsedDateComponent();

    public ParsedResult(Parser parser, int index, String text) {
        this.parser = parser;
        this.index = index;
        this.text = text;
    }

    /** Position just after the expression. */
    public int end() {
        return index + text.length();
    }
}
