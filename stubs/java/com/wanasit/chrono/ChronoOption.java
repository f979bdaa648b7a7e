// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono;

import com.wanasit.chrono.parser.Parser;
import com.wanasit.chrono.parser.en.ENMonthNameDateParser;
import com.wanasit.chrono.refiner.InvalidDateRefiner;
import com.wanasit.chrono.refiner.OverlapRemovalRefiner;
import com.wanasit.chrono.refiner.Refiner;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsers and refiners a {@link Chrono} runs. Both lists may be changed by the caller.
 */
public class ChronoOption {
    public final List<Parser> parsers = new ArrayList<>();
    public final List<Refiner> refiners = new ArrayList<>();

    /**
     * Month-name dates ("Dec 25 2026", "December 25, 2026"), and two refiners: first overlapping
     * results are reduced to the longest, then impossible dates are dropped.
     */
    public static ChronoOption standardOptions() {
        // Real chrono's standard options also read casual, ISO, slash and weekday dates and times.
        // Here only month names are parsed.
        ChronoOption options = new ChronoOption();
        options.parsers.add(new ENMonthNameDateParser());
        options.refiners.add(new OverlapRemovalRefiner());
        options.refiners.add(new InvalidDateRefiner());
        return options;
    }
}
