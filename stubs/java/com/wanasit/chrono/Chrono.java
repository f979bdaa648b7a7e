// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono;

import com.wanasit.chrono.parser.Parser;
import com.wanasit.chrono.refiner.Refiner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Finds date expressions in a text with the parsers of its options, then cleans the results up
 * with the refiners, in list order.
 */
public class Chrono {
    private final ChronoOption options;

    public Chrono(ChronoOption options) {
        this.options = options;
    }

    /**
     * @return every date found, ordered by position in the text
     */
    public List<ParsedResult> parse(String text, Date ref) {
        List<ParsedResult> results = new ArrayList<>();
        for (Parser parser : options.parsers) {
            results.addAll(parser.execute(text, ref, options));
        }
        results.sort(Comparator.comparingInt(result -> result.index));
        for (Refiner refiner : options.refiners) {
            results = refiner.refine(text, results, options);
        }
        return results;
    }

    /**
     * @return the date of the first expression found, or null if the text (or null) holds none
     */
    public Date parseDate(String text, Date ref) {
        if (text == null) {
            return null;
        }
        List<ParsedResult> results = parse(text, ref);
        return results.isEmpty() ? null : results.get(0).start.date();
    }
}
