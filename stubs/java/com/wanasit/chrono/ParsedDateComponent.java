// Small stand-in for the chrono natural-language date parser (not served by any registry),
// written for SearchQuery.
package com.wanasit.chrono;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * The parts of a date. A part is either known (read from the text) or implied (a guess, e.g. from
 * the reference date); a known value always wins over an implied one.
 */
public class ParsedDateComponent {
    /** Month is 1-based; DayOfWeek uses the Calendar numbers (Sunday = 1). */
    public enum Components {
        /**
         * Real chrono also has hour, minute, second and time zone components. Only the date parts
         * exist here.
         */
        Year, Month, DayOfMonth, DayOfWeek
    }

    private final Map<Components, Integer> known = new EnumMap<>(Components.class);
    private final Map<Components, Integer> implied = new EnumMap<>(Components.class);

    public void assign(Components component, int value) {
        known.put(component, value);
        implied.remove(component);
    }

    public void imply(Components component, int value) {
        if (!known.containsKey(component)) {
            implied.put(component, value);
        }
    }

    /** @return the known or implied value, or null if there is neither */
    private Integer get(Components component) {
        Integer value = known.get(component);
        return value != null ? value : implied.get(component);
    }

    /** @return true if Year, Month and DayOfMonth are present and name a real day */
    public boolean isValidDate() {
        Integer year = get(Components.Year);
        Integer month = get(Components.Month);
        Integer day = get(Components.DayOfMonth);
        if (year == null || month == null || day == null || month < 1 || month > 12 || day < 1) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return day <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Noon of the day in the default time zone, so the local day is the same whatever the offset
     * to UTC. Year, Month and DayOfMonth must be present.
     */
    public Date date() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(get(Components.Year), get(Components.Month) - 1, get(Components.DayOfMonth), 12, 0, 0);
        return calendar.getTime();
    }
}
