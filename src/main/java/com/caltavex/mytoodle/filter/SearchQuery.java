/*
 * Turns one advanced-search field (a SearchField holding field, type and value) into a SQLite
 * WHERE fragment, and appends the values it binds to the caller's selectionArgs in the same order
 * as the fragment's '?' placeholders. toWhereClause picks a builder by field name: text, date,
 * time, duration, yes/no flag, repeat rule or timer. Most builders return null for a type they
 * don't handle; the checked builder returns an empty string instead. Date text goes through one
 * static Chrono parser, set up once in the static initializer with a custom weekday parser, and
 * times are compared as HHMM integers. containsCheckedFilter is a separate helper that scans a
 * JSON map of filter groups for a "checked is yes" field.
 */
package com.caltavex.mytoodle.filter;

import com.wanasit.chrono.ParsedResult;
import com.wanasit.chrono.refiner.MergeWeekdayDateRefiner;
import com.caltavex.mytoodle.toodledo.model.SearchField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Generates SQL WHERE clauses from advanced search fields.
 */
public class SearchQuery {
    /**
     * Parser which can handle dates "this Wednesday", "next Wednesday", "last Wednesday"
     */
    static class WeekdayParser extends com.wanasit.chrono.parser.en.ENDayOfWeekParser {
        /**
         * Group 1 is the optional modifier (this, last or next) and group 2 the weekday name. The
         * code first shifts the reference date by whole weeks and then sets the weekday within
         * that week. dow is passed straight to Calendar.DAY_OF_WEEK, so it is compared with and
         * used as that field's value.
         */
        @Override
        protected ParsedResult extract(String text, Date ref, Matcher matcher, com.wanasit.chrono.ChronoOption options) {
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setTime(ref);
            ParsedResult result = new ParsedResult(this, matcher.start(), matcher.group());
            int dow = com.wanasit.chrono.parser.en.ENDateNames.dayOfWeek(matcher.group(2));
            int today = calendar.get(Calendar.DAY_OF_WEEK);
            // No modifier or "this" means today or later: a weekday already past this week moves
            // to next week. For example, on a Thursday (5), "Wednesday" (4) is less than 5, so it
            // resolves to the following week's Wednesday.
            if (matcher.group(1) == null || matcher.group(1).toLowerCase().equals("this")) {
                if (dow < today) {
                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                }
            } else if (matcher.group(1).toLowerCase().equals("last")) {
                // "last" always means an earlier day, so asking for today's own weekday steps back
                // a full week rather than returning today.
                if (dow >= today) {
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                }
            } else if (matcher.group(1).toLowerCase().equals("next")) {
                // "next" always means a later day. On a Wednesday (4), "next Friday" (6) is not
                // less than or equal to 4, so no shift happens and it resolves to this week's
                // Friday, two days ahead.
                if (dow <= today) {
                    calendar.add(Calendar.WEEK_OF_YEAR, 1);
                }
            }
            // The weekday must be set after the week shift; in the other order the add would move
            // the already chosen day a week further.
            calendar.set(Calendar.DAY_OF_WEEK, dow);
            result.start = new com.wanasit.chrono.ParsedDateComponent();
            result.start.assign(com.wanasit.chrono.ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
            // Calendar counts months from 0, while this component is given the 1-based month,
            // hence the +1.
            result.start.assign(com.wanasit.chrono.ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
            result.start.assign(com.wanasit.chrono.ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
            result.start.imply(com.wanasit.chrono.ParsedDateComponent.Components.DayOfWeek, dow);
            return result;
        }
    }

    // Fallback for date expressions that cannot be parsed
    private static Date epoch = new GregorianCalendar(1969, 12, 31).getTime();
    /**
     * In "is" and "is not" date searches, a value equal to this text (ignoring case) means "no
     * date set", which is stored as 0.
     */
    private static String noDate = "no date";

    /**
     * Shared by every parseDate call and built only once, in the static block below.
     */
    private static com.wanasit.chrono.Chrono parser;

    static {
        com.wanasit.chrono.ChronoOption options = com.wanasit.chrono.ChronoOption.standardOptions();
        options.parsers.add(new com.wanasit.chrono.parser.en.ENCasualDateParser());
        options.parsers.add(new WeekdayParser());
        options.parsers.add(new com.wanasit.chrono.parser.en.ENSlashDateParser());
        options.parsers.add(new com.wanasit.chrono.parser.ISODateParser());
        // The weekday refiner is inserted at index 2 instead of being appended, so it sits among
        // the standard refiners rather than after all of them.
        options.refiners.add(2, new MergeWeekdayDateRefiner());
        parser = new com.wanasit.chrono.Chrono(options);
    }

    /**
     * Always false, so a search whose numeric input cannot be parsed matches no rows instead of
     * failing.
     */
    private static String falseClause = "1 = 0";

    /**
     * @return SQL WHERE clause
     */
    public static String toWhereClause(SearchField searchField, final List<String> selectionArgs, final Integer dateOrdering) {
        // Returns null when the field is null or unknown, or when the chosen builder does not
        // handle the type. Only the date builder receives dateOrdering.
        String whereClause = null;
        try {

            if (searchField.field != null) {
                switch (searchField.field) {
                    case "title":
                    case "note":
                    case "tag":
                        whereClause = buildTextClause(searchField.field, searchField.value, searchField.type, selectionArgs);
                        break;
                    case "added":
                    case "completed":
                    case "modified":
                        // These columns pass true, so their stored seconds are turned into a local
                        // calendar date before being compared.
                        whereClause = buildDateClause(searchField.field, true, searchField.value, searchField.type, selectionArgs, dateOrdering);
                        break;
                    case "duedate":
                    case "startdate":
                        // Due and start dates pass false, so their date part is read in UTC rather
                        // than local time.
                        whereClause = buildDateClause(searchField.field, false, searchField.value, searchField.type, selectionArgs, dateOrdering);
                        break;
                    case "duetime":
                    case "starttime":
                        // Both time fields pass false, so timeExpr reads their hour and minute in
                        // UTC.
                        whereClause = buildTimeClause(searchField.field, false, searchField.value, searchField.type, selectionArgs);
                        break;
                    case "checked":
                        whereClause = buildCheckedClause(searchField, selectionArgs);
                        break;
                    case "context":
                        whereClause = buildIsClause("context", searchField.value, searchField.type, selectionArgs);
                        break;
                    case "length":
                        whereClause = buildDurationClause("length", searchField.value, searchField.type, selectionArgs);
                        break;
                    case "goal":
                        whereClause = buildIsClause("goal", searchField.value, searchField.type, selectionArgs);
                        break;
                    case "location":
                        whereClause = buildIsClause("location", searchField.value, searchField.type, selectionArgs);
                        break;
                    case "priority":
                        whereClause = buildIsClause("priority", searchField.value, searchField.type, selectionArgs);
                        break;
                    case "star":
                        whereClause = buildStarClause(searchField.type, selectionArgs);
                        break;
                    case "remind":
                        whereClause = buildRemindClause(searchField.type, selectionArgs);
                        break;
                    case "shared":
                        whereClause = buildSharedClause(searchField.type, selectionArgs);
                        break;
                    case "attachment":
                        whereClause = buildAttachmentClause(searchField.type, selectionArgs);
                        break;
                    case "folder":
                        whereClause = buildIsClause("folder", searchField.value, searchField.type, selectionArgs);
                        break;
                    case "status":
                        whereClause = buildIsClause("status", searchField.value, searchField.type, selectionArgs);
                        break;
                    // "parent" asks whether a task has subtasks, so it tests the children column;
                    // "subtask" asks whether a task has a parent, so it tests the parent column.
                    case "parent":
                        whereClause = buildChildrenClause(searchField.type, selectionArgs);
                        break;
                    case "subtask":
                        whereClause = buildParentClause(searchField.type, selectionArgs);
                        break;
                    case "repeat":
                        whereClause = buildRepeatClause(searchField.value, searchField.type, selectionArgs);
                        break;
                    case "addedby":
                        whereClause = buildIsClause("addedby", searchField.value, searchField.type, selectionArgs);
                        break;
                    case "via":
                        whereClause = buildIsClause("via", searchField.value, searchField.type, selectionArgs);
                        break;
                    case "timer":
                        whereClause = buildTimerClause(searchField.value, searchField.type, selectionArgs);
                        break;
                    default:
                        break;
                }
            }

        } catch (NumberFormatException e) {
            // Integer.parseInt and Float.parseFloat in the date, time, duration, repeat and timer
            // builders throw this on non-numeric input.
            whereClause = falseClause;
        }

        return whereClause;
    }

    // More like "is currently" - appropriate for status, priority, context, goal, folder, location
    private static String buildIsClause(final String fieldName, final String value, String type, final List<String> selectionArgs) {
        // Exact match on the raw value, bound as a string. Any type other than "is" or "is not"
        // binds nothing and returns null.
        String whereClause = null;
        switch (type) {
            case "is":
                selectionArgs.add(value);
                whereClause = fieldName + " = ?";
                break;
            case "is not":
                selectionArgs.add(value);
                whereClause = fieldName + " != ?";
                break;
        }
        return whereClause;
    }

    /**
     * "yes" means the completed column is non-zero and "no" means it is 0. Any other type returns
     * an empty string rather than null.
     */
    private static String buildCheckedClause(final SearchField searchField, final List<String> selectionArgs) {
        String whereClause = "";
        switch (searchField.type) {
            case "yes":
                selectionArgs.add("0");
                whereClause = "completed != ?";
                break;
            case "no":
                selectionArgs.add("0");
                whereClause = "completed = ?";
                break;
        }
        return whereClause;
    }

    /**
     * Parse a date expression; unparseable input gives the fallback date
     */
    private static Date parseDate(final String expr) {
        // Relative phrases such as "next Friday" are resolved against the current time.
        // Unparseable text falls back to epoch, so the clause is still built and bound.
        Date date = parser.parseDate(expr, new Date());
        return date == null ? epoch : date;
    }

    /**
     * normalize=true converts the stored unix seconds to a local calendar date, while false takes
     * the date in UTC. For example, a value at 23:30 UTC falls on the next day when normalized in
     * a UTC+2 zone, but stays on the same day when not normalized.
     */
    private static String dateColumn(final String columnName, boolean normalize) {
        // date() to strip time
        return normalize ? "date(" + columnName + ",'unixepoch', 'localtime')" : "date(" + columnName + ",'unixepoch')";
    }

    /**
     * The bound parameter is always converted in local time, even when the column is compared as a
     * UTC date.
     */
    private static String dateParam() {
        return "date(?, 'unixepoch', 'localtime')";
    }

    /**
     * With the offset, the next selection argument is a SQLite date modifier such as "-3 days" or
     * "5 days", applied to today's local date.
     */
    private static String todayExpr(boolean useDaysOffset) {
        return useDaysOffset ? "date('now', 'localtime', ?)" : "date('now', 'localtime')";
    }

    /**
     * Date columns use 0 for "no date". Relative types ("was", "is in", and their "last"/"next"
     * forms) read value as a whole number of days, and the other types read it as date text.
     */
    private static String buildDateClause(final String fieldName, final boolean isNotNullable, final String value, String type, final List<String> selectionArgs, final Integer dateOrdering) {
        String whereClause = null;

        // With ordering 2, change x/y/z to y/x/z
        String fixedDate = value;
        // Swaps the first two slash-separated parts, turning a day-first entry into month-first
        // before parsing. The swap needs exactly three parts and a slash after the first
        // character; anything else is left unchanged.
        if (dateOrdering == 2 && value.indexOf("/") > 0) {
            String[] parts = value.split("/");
            if (parts.length == 3) {
                fixedDate = parts[1] + "/" + parts[0] + "/" + parts[2];
            }
        }

        switch (type) {
            // These two types only test for the 0 "no date" value and bind nothing.
            case "exists":
                whereClause = fieldName + " != 0";
                break;
            case "does not exist":
                whereClause = fieldName + " = 0";
                break;
            case "is":
                // An empty value or the no-date text compares with 0 instead of parsing, so "is no
                // date" finds undated rows.
                if (com.google.common.base.Strings.isNullOrEmpty(fixedDate) || fixedDate.equalsIgnoreCase(noDate)) {
                    whereClause = fieldName + " = 0";
                } else {
                    // Date.getTime() gives milliseconds, while 'unixepoch' expects seconds.
                    long unixSeconds = parseDate(fixedDate).getTime() / 1000L;
                    selectionArgs.add(String.valueOf(unixSeconds));
                    whereClause = dateColumn(fieldName, isNotNullable) + " = " + dateParam();
                }
                break;
            case "is not":
                if (com.google.common.base.Strings.isNullOrEmpty(fixedDate) || fixedDate.equalsIgnoreCase(noDate)) {
                    whereClause = fieldName + " != 0";
                } else {
                    long unixSeconds = parseDate(fixedDate).getTime() / 1000;
                    selectionArgs.add(String.valueOf(unixSeconds));
                    whereClause = dateColumn(fieldName, isNotNullable) + " != " + dateParam();
                }
                break;
            case "is after":
                selectionArgs.add(String.valueOf(parseDate(fixedDate).getTime() / 1000));
                whereClause = dateColumn(fieldName, isNotNullable) + " > " + dateParam();
                break;
            case "is before":
                selectionArgs.add(String.valueOf(parseDate(fixedDate).getTime() / 1000));
                // Undated rows store 0, which converts to a date before any real search date, so
                // they are excluded explicitly. "is after" needs no such guard, because 0 is never
                // after a parsed date.
                whereClause = dateColumn(fieldName, isNotNullable) + " < " + dateParam() + " AND " + fieldName + " != 0";
                break;
            case "was":
                // A value of "3" binds "-3 days", so this matches rows whose date is exactly three
                // days before today.
                selectionArgs.add("-" + Integer.parseInt(fixedDate) + " days");
                whereClause = dateColumn(fieldName, isNotNullable) + " = " + todayExpr(true);
                break;
            case "was not":
                selectionArgs.add("-" + Integer.parseInt(fixedDate) + " days");
                whereClause = dateColumn(fieldName, isNotNullable) + " != " + todayExpr(true);
                break;
            case "was in the last":
                selectionArgs.add("-" + Integer.parseInt(fixedDate) + " days");

                // Matches from N days ago through today, both inclusive. Only the first comparison
                // has a placeholder, so a single argument is bound.
                String q3first = dateColumn(fieldName, isNotNullable) + " >= " + todayExpr(true);
                String q3second = dateColumn(fieldName, isNotNullable) + " <= " + todayExpr(false);
                whereClause = "(" + q3first + " AND " + q3second + ")";
                break;
            case "was not in the last":
                selectionArgs.add("-" + Integer.parseInt(fixedDate) + " days");

                // The complement of "was in the last": before N days ago, or after today.
                String q4first = dateColumn(fieldName, isNotNullable) + " < " + todayExpr(true);
                String q4second = dateColumn(fieldName, isNotNullable) + " > " + todayExpr(false);
                whereClause = "(" + q4first + " OR " + q4second + ")";
                break;
            case "is in":
                // Future offsets carry no minus sign, so "5" binds "5 days".
                selectionArgs.add(Integer.parseInt(fixedDate) + " days");
                whereClause = dateColumn(fieldName, isNotNullable) + " = " + todayExpr(true);
                break;
            case "is not in":
                selectionArgs.add(Integer.parseInt(fixedDate) + " days");
                whereClause = dateColumn(fieldName, isNotNullable) + " != " + todayExpr(true);
                break;
            case "is in the next":
                selectionArgs.add(Integer.parseInt(fixedDate) + " days");

                // Matches from today through N days ahead, both inclusive, with one bound
                // argument.
                String q7first = dateColumn(fieldName, isNotNullable) + " <= " + todayExpr(true);
                String q7second = dateColumn(fieldName, isNotNullable) + " >= " + todayExpr(false);
                whereClause = "(" + q7first + " AND " + q7second + ")";

                break;
            case "is not in the next":
                selectionArgs.add(Integer.parseInt(fixedDate) + " days");

                // The complement of "is in the next": after the window, or before today.
                String q8first = dateColumn(fieldName, isNotNullable) + " > " + todayExpr(true);
                String q8second = dateColumn(fieldName, isNotNullable) + " < " + todayExpr(false);
                whereClause = "(" + q8first + " OR " + q8second + ")";
                break;
        }

        return whereClause;
    }

    /**
     * Tries the formats in order, "HHmm", then "h:mm a", then "H:mm". The first one that parses is
     * rewritten as four-digit 24-hour "HHmm", so "7:00 pm" becomes "1900". Returns null when none
     * of them parses.
     */
    public static String normalizeTime(String value) {
        Date date = null;
        SimpleDateFormat hhmm = new SimpleDateFormat("HHmm");
        SimpleDateFormat hApm = new SimpleDateFormat("h:mm a");
        SimpleDateFormat HAmm = new SimpleDateFormat("H:mm");

        try {
            // "1530"
            date = hhmm.parse(value);
        } catch (ParseException e1) {
            try {
                // "3:30 pm"
                date = hApm.parse(value);
            } catch (ParseException e2) {
                try {
                    // "15:30"
                    date = HAmm.parse(value);
                } catch (ParseException e3) {
                    date = null;
                }
            }
        }
        return date == null ? null : hhmm.format(date);
    }

    /**
     * Gives the stored time as an HHMM integer, so 19:05 becomes 1905. Midnight's "0000" is turned
     * into 2400, so a value of 0 (no time) also becomes 2400 and sorts after every real time. true
     * reads local time, false reads UTC.
     */
    private static String timeExpr(final String fieldName, boolean useUpcomingDueTime) {
        return useUpcomingDueTime
                ? "CAST(replace(strftime('%H%M'," + fieldName + ", 'unixepoch', 'localtime'), '0000', '2400') AS INTEGER)"
                : "CAST(replace(strftime('%H%M'," + fieldName + ", 'unixepoch'), '0000', '2400') AS INTEGER)";
    }

    /**
     * Returns the current local time moved by offsetMins, as an HHMM number that does not wrap at
     * midnight. For example, at 14:15 an offset of 90 gives 1545 and one of -30 gives 1345.
     */
    private static String timeOffsetExpr(int offsetMins) {
        // The "+ 0" makes SQLite treat the strftime text as a number.
        if (offsetMins == 0) {
            return "strftime('%H%M', 'now', 'localtime') + 0";

        } else if (offsetMins == 24 * 60) {
            return "strftime('%H%M', 'now', 'localtime') + 2400";

        } else {
            // Minutes since midnight plus the offset, written back as hours * 100 + minutes.
            String mins = "(strftime('%H', 'now', 'localtime') * 60 + strftime('%M', 'now', 'localtime') + " + offsetMins + ")";
            // SQLite integer division and remainder rebuild HHMM. At 14:15 with an offset of 90,
            // mins is 945, 945 / 60 * 100 is 1500, and 945 % 60 is 45, giving 1545. At 00:10 with
            // an offset of -30, mins is -20 and the result is -20, so the value goes below 0
            // instead of wrapping.
            return mins + " / 60 * 100 + " + mins + " % 60";
        }
    }

    /**
     * For is, is not, after and before, value is a clock time. For the "last" and "next" types, it
     * is a number of minutes measured from the current time of day.
     */
    private static String buildTimeClause(final String fieldName, final boolean isNotNullable, final String value, final String type, final List<String> selectionArgs) {
        String whereClause = null;

        switch (type) {
            case "exists":
                whereClause = fieldName + " != 0";
                break;
            case "does not exist":
                whereClause = fieldName + " = 0";
                break;
            case "is":
                // 7:00 pm
                selectionArgs.add(normalizeTime(value));
                whereClause = timeExpr(fieldName, isNotNullable) + " = ?";
                break;
            case "is not":
                // 7:00 pm
                selectionArgs.add(normalizeTime(value));
                whereClause = timeExpr(fieldName, isNotNullable) + " != ?";
                break;
            case "is after":
            case "is more than":
                // 7:00 pm
                selectionArgs.add(normalizeTime(value));
                // Rows with no time read as 2400 and would beat any "after" value, so a stored 0
                // is excluded.
                whereClause = "(" + timeExpr(fieldName, isNotNullable) + " > ?" + " AND " + fieldName + " != 0)";
                break;
            case "is before":
            case "is less than":
                // 7:00 pm
                selectionArgs.add(normalizeTime(value));
                // Rows with no time (stored 0) are excluded here too.
                whereClause = "(" + timeExpr(fieldName, isNotNullable) + " < ?" + " AND " + fieldName + " != 0)";
                break;
            case "was in the last":
                // 60
                String q7first = timeExpr(fieldName, isNotNullable) + " >= " + timeOffsetExpr(-Integer.parseInt(value));
                String q7second = timeExpr(fieldName, isNotNullable) + " <= " + timeOffsetExpr(0);
                whereClause = "(" + q7first + " AND " + q7second + ")";

                break;
            case "was not in the last":
                // 60
                String q8first = timeExpr(fieldName, isNotNullable) + " < " + timeOffsetExpr(-Integer.parseInt(value));
                String q8second = timeExpr(fieldName, isNotNullable) + " > " + timeOffsetExpr(0);
                whereClause = "(" + q8first + " OR " + q8second + ")";
                break;
            case "is in the next":
                // 60
                String q9first = timeExpr(fieldName, isNotNullable) + " <= " + timeOffsetExpr(Integer.parseInt(value));
                String q9second = timeExpr(fieldName, isNotNullable) + " >= " + timeOffsetExpr(0);
                whereClause = "(" + q9first + " AND " + q9second + ")";
                break;
            case "is not in the next":
                // 60
                String q10first = timeExpr(fieldName, isNotNullable) + " > " + timeOffsetExpr(Integer.parseInt(value));
                String q10second = timeExpr(fieldName, isNotNullable) + " < " + timeOffsetExpr(0);
                whereClause = "(" + q10first + " OR " + q10second + ")";
                break;
        }

        return whereClause;
    }

    // "30 mins"
    // "2 hours"
    private static Integer parseMinutes(String value) {
        int minutes;
        // Examples: "30 mins" gives 30, "2 hours" gives 120 and "1.5 hours" gives 90. Any "h" in
        // the value means hours. The number is the text before the first space (the whole value
        // when it has none, so "30" gives 30), and an empty value gives 0.
        if (value.length() == 0) {
            minutes = 0;
        } else if (value.contains("h")) {
            minutes = Math.round(Float.parseFloat(value.split(" ", 2)[0]) * 60f);
        } else {
            minutes = Math.round(Float.parseFloat(value.split(" ", 2)[0]));
        }
        return minutes;
    }

    private static String buildDurationClause(final String fieldName, final String value, String type, final List<String> selectionArgs) {
        String whereClause = null;
        // Parsed once before the switch, so bad input throws before any argument is bound. An
        // unknown type returns null without binding anything.
        int timeEstimate = parseMinutes(value); // minutes only
        switch (type) {
            case "is":
                // 30
                selectionArgs.add(String.valueOf(timeEstimate));
                whereClause = fieldName + " = ?";
                break;
            case "is not":
                // 30
                selectionArgs.add(String.valueOf(timeEstimate));
                whereClause = fieldName + " != ?";
                break;
            case "is more than":
                // 30
                selectionArgs.add(String.valueOf(timeEstimate));
                whereClause = fieldName + " > ?";
                break;
            case "is less than":
                // 30
                selectionArgs.add(String.valueOf(timeEstimate));
                whereClause = fieldName + " < ?";
                break;
        }
        return whereClause;
    }

    /**
     * The LIKE types wrap the value in % wildcards, so any % or _ inside the value also act as
     * wildcards. "is" and "is not" compare exactly, ignoring case through collate nocase.
     */
    private static String buildTextClause(final String fieldName, final String value, final String type, final List<String> selectionArgs) {
        String whereClause = null;
        switch (type) {
            case "begins with":
                selectionArgs.add(value + "%");
                whereClause = fieldName + " like ?";
                break;
            case "ends with":
                selectionArgs.add("%" + value);
                whereClause = fieldName + " like ?";
                break;
            case "contains":
                selectionArgs.add("%" + value + "%");
                whereClause = fieldName + " like ?";
                break;
            case "does not contain":
                selectionArgs.add("%" + value + "%");
                whereClause = fieldName + " not like ?";
                break;
            case "is":
                selectionArgs.add(value);
                whereClause = fieldName + " = ? collate nocase";
                break;
            case "is not":
                selectionArgs.add(value);
                whereClause = fieldName + " != ? collate nocase";
                break;
        }

        return whereClause;
    }

    /**
     * Neither branch binds an argument. "yes" tests for a non-zero children count.
     */
    private static String buildChildrenClause(final String type, final List<String> selectionArgs) {
        String whereClause = null;
        switch (type) {
            case "yes":
                whereClause = "children != 0";
                break;
            case "no":
                whereClause = "children = 0";
                break;
        }

        return whereClause;
    }

    /**
     * "yes" means the task has a non-zero parent, so only subtasks match.
     */
    private static String buildParentClause(final String type, final List<String> selectionArgs) {
        String whereClause = null;
        switch (type) {
            case "yes":
                whereClause = "parent != 0";
                break;
            case "no":
                whereClause = "parent = 0";
                break;
        }
        return whereClause;
    }

    /**
     * Unlike the other flags, "yes" needs star to be exactly 1 rather than merely non-zero.
     */
    private static String buildStarClause(final String type, final List<String> selectionArgs) {
        String whereClause = null;
        switch (type) {
            case "yes":
                whereClause = "star = 1";
                break;
            case "no":
                whereClause = "star = 0";
                break;
        }

        return whereClause;
    }

    /**
     * Maps a repeat code to the rule text stored in the repeat column. Code 0 gives an empty
     * string, and codes outside 0 to 9 give null.
     */
    private static String repeatRule(final Integer type) {
        String value = null;
        switch (type) {
            case 0:
                value = "";
                break;
            case 1:
                value = "FREQ=WEEKLY";
                break;
            case 2:
                value = "FREQ=MONTHLY";
                break;
            case 3:
                value = "FREQ=YEARLY";
                break;
            case 4:
                value = "FREQ=DAILY";
                break;
            case 5:
                value = "FREQ=WEEKLY;INTERVAL=2";
                break;
            case 6:
                value = "FREQ=MONTHLY;INTERVAL=2";
                break;
            case 7:
                value = "FREQ=MONTHLY;INTERVAL=6";
                break;
            case 8:
                value = "FREQ=MONTHLY;INTERVAL=3";
                break;
            case 9:
                value = "PARENT";
                break;
        }
        return value;
    }

    private static String buildRepeatClause(final String value, final String type, final List<String> selectionArgs) {
        String whereClause = null;
        // Parsed before the switch, so a non-numeric value throws NumberFormatException, which
        // toWhereClause turns into the always-false clause.
        Integer repeatCode = Integer.parseInt(value);
        switch (type) {
            case "is":
                // Codes 50 and 10 skip the lookup and match any non-empty repeat rule (or, for "is
                // not", only an empty one).
                if (repeatCode == 50 || repeatCode == 10) {
                    whereClause = "repeat != ''";
                } else {
                    selectionArgs.add(repeatRule(repeatCode));
                    // Both the plain rule and the same rule with ";FROMCOMP" appended are bound.
                    // Code 1 therefore matches "FREQ=WEEKLY" or "FREQ=WEEKLY;FROMCOMP".
                    selectionArgs.add(repeatRule(repeatCode) + ";FROMCOMP");
                    whereClause = "(repeat = ? OR repeat = ?)";
                }

                break;
            case "is not":
                if (repeatCode == 50 || repeatCode == 10) {
                    whereClause = "repeat = ''";
                } else {
                    selectionArgs.add(repeatRule(repeatCode));
                    selectionArgs.add(repeatRule(repeatCode) + ";FROMCOMP");
                    // Excludes both forms, so a row matches only if it has neither one.
                    whereClause = "(repeat != ? AND repeat != ?)";
                }
                break;
        }

        return whereClause;
    }

    private static String buildRemindClause(final String type, final List<String> selectionArgs) {
        String whereClause = null;
        switch (type) {
            case "yes":
                // Any non-zero remind value counts as "yes".
                whereClause = "remind != 0";
                break;
            case "no":
                whereClause = "remind = 0";
                break;
        }

        return whereClause;
    }

    private static String buildSharedClause(final String type, final List<String> selectionArgs) {
        String whereClause = null;
        switch (type) {
            case "yes":
                whereClause = "shared != 0";
                break;
            case "no":
                whereClause = "shared = 0";
                break;
        }

        return whereClause;
    }

    private static String buildAttachmentClause(final String type, final List<String> selectionArgs) {
        String whereClause = null;
        switch (type) {
            case "yes":
                // The attachment search field maps to the has_attachment column.
                whereClause = "has_attachment != 0";
                break;
            case "no":
                whereClause = "has_attachment = 0";
                break;
        }

        return whereClause;
    }

    /**
     * Reads "H:MM" as seconds, so "1:30" gives 3600 + 1800 = 5400. Text without exactly one colon
     * gives 0, and non-numeric parts throw NumberFormatException.
     */
    private static Integer parseTimerSeconds(String value) {
        Integer timer;
        String[] split = value.split(":");
        if (split.length != 2) {
            timer = 0;
        } else {
            Integer hours = Integer.parseInt(split[0]);
            Integer mins = Integer.parseInt(split[1]);
            timer = hours * 60 * 60 + mins * 60;
        }
        return timer;
    }

    /**
     * "is" and "is not" compare only the stored timer value. "more than" and "less than" also
     * count a running timer: when timeron is non-zero it holds the start time in unix seconds, and
     * the time elapsed since then is added. For example, a stored 600 started 300 seconds ago
     * compares as 900. Both of these forms are inclusive, and they bind the same value twice.
     */
    private static String buildTimerClause(final String value, final String type, final List<String> selectionArgs) {
        String whereClause = null;
        Integer seconds = parseTimerSeconds(value);
        switch (type) {
            case "is":
                selectionArgs.add(String.valueOf(seconds));
                whereClause = "timer = ?";
                break;
            case "is not":
                selectionArgs.add(String.valueOf(seconds));
                whereClause = "timer != ?";
                break;
            case "is more than":
                selectionArgs.add(String.valueOf(seconds)); // paused timer: timer
                selectionArgs.add(String.valueOf(seconds)); // running timer: seconds since we started, plus timer
                whereClause = "("
                        + "(timeron = 0 AND timer >= ?)"
                        + " OR "
                        + "(timeron > 0 AND timer + (strftime('%s', 'now') - timeron) >= ?)"
                        + ")";
                break;
            case "is less than":
                selectionArgs.add(String.valueOf(seconds)); // paused timer: timer
                selectionArgs.add(String.valueOf(seconds)); // running timer: seconds since we started, plus timer
                whereClause = "("
                        + "(timeron = 0 AND timer <= ?)"
                        + " OR "
                        + "(timeron > 0 AND timer + (strftime('%s', 'now') - timeron) <= ?)"
                        + ")";
                break;
        }
        return whereClause;
    }

    /**
     * Gson reads the JSON as group name to (key to SearchField). The result is true if any field
     * in any group is "checked" with type "yes". JSON that yields no map gives false, and null
     * field entries are skipped.
     */
    public static boolean containsCheckedFilter(String filtersJson) {
        boolean hasDoneFilter = false;
        Map<String, Map<String, SearchField>> map = new com.google.gson.Gson().fromJson(filtersJson, new com.google.gson.reflect.TypeToken<Map<String, Map<String, SearchField>>>() {
        }.getType());
        if (map != null) {
            Set<Map.Entry<String, Map<String, SearchField>>> entries = map.entrySet();
            for (Map.Entry<String, Map<String, SearchField>> andOrs : entries) {
                Set<Map.Entry<String, SearchField>> fields = andOrs.getValue().entrySet();
                for (Map.Entry<String, SearchField> field : fields) {
                    if (field.getValue() != null && field.getValue().field.equals("checked")) {
                        if (field.getValue().type.equals("yes")) {
                            hasDoneFilter = true;
                        }
                    }
                }
            }
        }
        return hasDoneFilter;
    }
}
