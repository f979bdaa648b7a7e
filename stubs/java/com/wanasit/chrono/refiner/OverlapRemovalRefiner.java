// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono.refiner;

import com.wanasit.chrono.ChronoOption;
import com.wanasit.chrono.ParsedResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Of results whose text overlaps, keeps only the longest (the earlier one on a tie).
 */
public class OverlapRemovalRefiner implements Refiner {
    @Override
    public List<ParsedResult> refine(String text, List<ParsedResult> results, ChronoOption options) {
        List<ParsedResult> kept = new ArrayList<>();
        for (ParsedResult result : results) {
            int last = kept.size() - 1;
            if (last >= 0 && result.index < kept.get(last).end()) {
                if (result.text.length() > kept.get(last).text.length()) {
                    kept.set(last, result);
                }
            } else {
                kept.add(result);
            }
        }
        return kept;
    }
}
