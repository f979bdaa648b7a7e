// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono.refiner;

import com.wanasit.chrono.ChronoOption;
import com.wanasit.chrono.ParsedResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops results that name no real day, such as "13/25/2026" or "Feb 30".
 */
public class InvalidDateRefiner implements Refiner {
    @Override
    public List<ParsedResult> refine(String text, List<ParsedResult> results, ChronoOption options) {
        List<ParsedResult> valid = new ArrayList<>();
        for (ParsedResult result : results) {
            if (result.start.isValidDate()) {
                valid.add(result);
            }
        }
        return valid;
    }
}
