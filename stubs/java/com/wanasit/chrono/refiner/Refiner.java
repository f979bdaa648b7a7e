// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono.refiner;

import com.wanasit.chrono.ChronoOption;
import com.wanasit.chrono.ParsedResult;

import java.util.List;

/**
 * A clean-up step over all results of a text, which come ordered by position and must stay so.
 */
public interface Refiner {
    List<ParsedResult> refine(String text, List<ParsedResult> results, ChronoOption options);
}
