package com.caltavex.mytoodle.toodledo.model;

import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Repeat types for Toodledo tasks
 */
public class Repeat {

	// display name, value to send to the toodledo server
	public static final Repeat NONE = new Repeat("No repeat", "");
	public static final Repeat DAILY = new Repeat("Daily", "Every 1 Day");
	public static final Repeat WEEKLY = new Repeat("Weekly", "Every 1 Week");
	public static final Repeat BIWEEKLY = new Repeat("Biweekly", "Every 2 Weeks");
	public static final Repeat MONTHLY = new Repeat("Monthly", "Every 1 Month");
	public static final Repeat BIMONTHLY = new Repeat("Bimonthly", "Every 2 Months");
	public static final Repeat QUARTERLY = new Repeat("Quarterly", "Every 3 Months");
	public static final Repeat SEMIANNUALLY = new Repeat("Semiannually", "Every 6 Months");
	public static final Repeat YEARLY = new Repeat("Yearly", "Every 1 Year");
	public static final Repeat PARENT = new Repeat("With Parent", "PARENT");

	/**
	 * PARENT is left out here, so valid() does not count "With Parent" or "PARENT" as a preset;
	 * only getReal and getSimple look at it, through ALL_SUBTASK.
	 */
	public static final Repeat[] ALL = {NONE, DAILY, WEEKLY, BIWEEKLY, MONTHLY, BIMONTHLY, QUARTERLY, SEMIANNUALLY, YEARLY};
	/**
	 * Presets for subtasks, including the "With Parent" option
	 */
	public static final Repeat[] ALL_SUBTASK = {NONE, DAILY, WEEKLY, BIWEEKLY, MONTHLY, BIMONTHLY, QUARTERLY, SEMIANNUALLY, YEARLY, PARENT};

	/** display name */
	public String simple;
	/** value to send to the toodledo server */
	public String real;

	/** Day names are matched on their first three letters against these (case insensitive). */
	private static String[] shortDayNames = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

	protected Repeat(String simple, String real){
		this.simple = simple;
		this.real = real;
	}

	/** @return s minus s at end if applicable  */
	private static String singular(String s){
		// Only one trailing lowercase "s" is removed, so "Every 2 Weeks" compares as "Every 2
		// Week".
		return s.endsWith("s") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * Case insensitively compares strings ignoring plural (e.g. every week == every weeks)
	 *
	 * @param s1 First string
	 * @param s2 Second string
	 * @return true if equal
	 */
	private static boolean equalsIgnoringPlural(String s1, String s2){
		return singular(s1).equalsIgnoreCase(singular(s2));
	}

	/** @return true if the first three letters of s are a short day name */
	private static boolean isShortDayName(String s){
		boolean result = false;

		// Anything shorter than three letters never matches. Longer words match on their first
		// three letters, so "Monday" counts as "mon".
		if (s.length() > 3)
			s = s.substring(0, 3);

		for (String dayName : shortDayNames){
			if (s.equalsIgnoreCase(dayName)){
				result = true;
				break;
			}
		}

		return result;
	}

	/** Converts simple names into preset values
	 * @param simpleName Simple repeat name used by Toodledo/MyToodle.
	 * @return preset e.g. Daily -> Every 1 Day. Null if not a preset */
	//@Nullable
	public static String getReal(String simpleName){
		// Matches display names, including "With Parent", ignoring case; a null name matches
		// nothing and returns null.
		for (Repeat repeat : Repeat.ALL_SUBTASK){
			if (repeat.simple.equalsIgnoreCase(simpleName)){
				return repeat.real;
			}
		}

		return null;
	}

	//@Nullable
	public static String getSimple(String realName){
		// realName must not be null. Plural is ignored, so "every 1 days" returns "Daily".
		for (Repeat repeat : Repeat.ALL_SUBTASK)
			if (equalsIgnoringPlural(repeat.real, realName)){
				return repeat.simple;
			}

		return null;
	}

	/**
	 * Confirms that repeat (real representation) is acceptable to Toodledo
	 *
	 * @param str repeat string to check
	 * @return true if valid
	 */
	public static boolean valid(String str){
		// Passes presets from ALL, then one of three forms: "Every N unit", "On the
		// first|second|last Day of each month" or "Every Day". result starts true and stays true
		// only if every check in the chosen form passes.
		boolean result = true;

		// If in presets then return true
		for (Repeat repeat : Repeat.ALL){
			if (equalsIgnoringPlural(repeat.real, str) || str.equalsIgnoreCase(repeat.simple))
				return true;
		}

		// Leading whitespace yields an empty first part, which shifts the part count into a
		// different form.
		String parts[] = str.split("\\s+");

		if (parts.length == 3){ // Every number day/weeks/month/year

			// parts[0] look for every
			// parts[1] should be a number
			// parts[2] should be day/week/month/year (case insensitive compare with singular so plural still accepted)

			if (parts[0].equalsIgnoreCase("every")){

				try{
					// Any int passes here, including 0 and negatives; a value outside the int
					// range returns false.
					Integer.parseInt(parts[1]);
				} catch (NumberFormatException e){
					return false;
				}

				// Strip the "s" on the end (if any) and try to match the day/week/month/year using case insensitive compare
				String s = singular(parts[2]).toLowerCase();

				result = s.equals("day") || s.equals("week") || s.equals("month") || s.equals("year");
			} else {
				result = false;
			}

		} else if (parts.length == 7){ // On the *n*th (first/second/last) *day* of Each Month
			//  parts[0] On
			//  parts[1] the
			//  parts[2] first, second, last
			//  parts[3] Mon, Tue ... start of the day of the week
			//  parts[4] of
			//  parts[5] each
			//  parts[6] month


			if (parts[0].equalsIgnoreCase("on") && parts[1].equalsIgnoreCase("the") && parts[4].equalsIgnoreCase("of") && parts[5].equalsIgnoreCase("each") && parts[6].equalsIgnoreCase("month")){

				String s = parts[2].toLowerCase();

				// Only first, second and last are accepted here, so "third" makes the string
				// invalid.
				if (!s.equalsIgnoreCase("first") && !s.equalsIgnoreCase("second") && !s.equalsIgnoreCase("last"))
					result = false;

				s = parts[3];

				if (!isShortDayName(s))
					result = false;

			} else { // not matching "on" or "the" or "Of" or "each" or "month"
				result = false;
			}

		} else if (parts.length == 2){ // every monday
			if (parts[0].equalsIgnoreCase("every")){
				// parts[1] Mon, tue, etc. start of day of week name

				if (!isShortDayName(parts[1]))
					result = false;

			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * MyToodle lets people edit repeats using a "simple" string; this method converts that into the Toodledo "RRULE" format.
	 *
	 * @param input Repeat info in friendly format as showed in repeat picker
	 * @param fromDateCompleted From date completed or from due date
	 * @return Toodledo repeat info string.
	 */
	public static String convertToRRule(String input, boolean fromDateCompleted){

		// input must not be null. "parent" anywhere wins, then a leading "every"/"each", then the
		// monthly ordinal forms.
		String result = "";
		String lowerCaseInput = input.toLowerCase().trim();

		int foundEvery = lowerCaseInput.indexOf("every");
		int foundEach = lowerCaseInput.indexOf("each");

		if (lowerCaseInput.indexOf("parent") != -1) {
			result = "PARENT";
			// Handle more complicated repeat cases here
		} else if ((foundEvery != -1 && foundEvery < 5) || (foundEach != -1 && foundEach < 5)) {

			// "every 2 weeks" gives count "2" and rest " weeks"; "every mon, wed" gives count ""
			// and rest "mon, wed".
			Pattern MY_PATTERN = Pattern.compile("[a-z]* ([0-9]*)([a-z ,]*)");
			Matcher m = MY_PATTERN.matcher(lowerCaseInput);

			String count = "";
			String rest = "";

			if (m.matches()) {
				count = m.group(1);
				rest = m.group(2);

			}

			// Default the count to 1
			if (Strings.isNullOrEmpty(count)) {
				count = "1";
			}

			if (Strings.isNullOrEmpty(rest)) {
				// An empty tail, or no match, returns "" without ";FROMCOMP".
				return "";
			}

			// count holds only digits; a run past the int range throws NumberFormatException.
			int howmuch = Integer.parseInt(count);

			// Have to build the days onto this as well if anything has been entered
			String freqValue = "WEEKLY;BYDAY=";
			String comma = "";

			if (rest.contains("sun")) {
				freqValue += comma + "SU";
				comma = ",";
			}

			if (rest.contains("mon")) {
				freqValue += comma + "MO";
				comma = ",";
			}

			if (rest.contains("tue")) {
				freqValue += comma +"TU";
				comma = ",";
			}

			if (rest.contains("wed")) {
				freqValue += comma +"WE";
				comma = ",";
			}

			if (rest.contains("thu")) {
				freqValue += comma +"TH";
				comma = ",";
			}

			if (rest.contains("fri")) {
				freqValue += comma +"FR";
				comma = ",";
			}

			if (rest.contains("sat")) {
				freqValue += comma +"SA";
				comma = ",";
			}

			// "day" only means daily when no day of the week was found
			if (rest.contains("day") && comma.equals("")) {
				freqValue = "DAILY";
			} else if (rest.contains("week")) {
				freqValue = "WEEKLY";
			} else if (rest.contains("month")) {
				freqValue = "MONTHLY";
			} else if (rest.contains("year")) {
				freqValue = "YEARLY";
			}

			// An interval of 1 is left implicit: "every 3 days" gives "FREQ=DAILY;INTERVAL=3",
			// "every day" gives "FREQ=DAILY".
			if (howmuch > 1) {
				freqValue = freqValue + ";INTERVAL=" + howmuch;
			}

			// Checked last, so weekday and weekend replace everything above, including any
			// INTERVAL.
			if (rest.contains("weekday")) {
				freqValue = "WEEKLY;BYDAY=MO,TU,WE,TH,FR";
			} else if (rest.contains("weekend")) {
				freqValue = "WEEKLY;BYDAY=SU,SA";
			}

			result = "FREQ=" + freqValue;

		} else {

			// Monthly repeats, e.g.
//			 The 1st Mon of each month
//			 The 2nd Tue of each month
//			 The last Sat of each month

			String day = "";

			int howMany;

			if (lowerCaseInput.contains("first") || lowerCaseInput.contains("1st")){
				howMany = 1;
			} else if (lowerCaseInput.contains("second") || lowerCaseInput.contains("2nd")){
				howMany = 2;
			} else if (lowerCaseInput.contains("third") || lowerCaseInput.contains("3rd")){
				howMany = 3;
			} else if (lowerCaseInput.contains("fourth") || lowerCaseInput.contains("4th")){
				howMany = 4;
			} else if (lowerCaseInput.contains("fifth") || lowerCaseInput.contains("5th")){
				howMany = 5;
			} else if (lowerCaseInput.contains("last")){
				howMany = -1;
			} else {
				// Else take a number from the input, or convert to "every ..."

				Pattern MY_PATTERN = Pattern.compile("[a-z ]* ([0-9]*)([a-z ]*)");
				Matcher m = MY_PATTERN.matcher(lowerCaseInput);

				String count = "";
				String rest = "";

				if (m.matches()) {
					count = m.group(1);
					rest = m.group(2);

				} else {
					// The "Every " prefix puts "every" at index 0, so the retry takes the
					// every/each branch and never comes back here.
					return convertToRRule("Every " + lowerCaseInput, fromDateCompleted);
				}

				if (Strings.isNullOrEmpty(count)) {
					return convertToRRule("Every " + rest, fromDateCompleted);
				} else {
					howMany = Integer.parseInt(count);
				}
			}

			// Order of the contains matters
			if (lowerCaseInput.contains("mon"))
				day = "MO";

			if (lowerCaseInput.contains("tue"))
				day = "TU";
			else if (lowerCaseInput.contains("wed"))
				day = "WE";
			else if (lowerCaseInput.contains("thu"))
				day = "TH";
			else if (lowerCaseInput.contains("fri"))
				day = "FR";
			else if (lowerCaseInput.contains("sat"))
				day = "SA";
			else if (lowerCaseInput.contains("sun"))
				day = "SU";

			// Ordinals above 5 become the last one of the month
			if (howMany > 5){
				howMany = -1;
			}

			// "the 2nd tue of each month" gives "FREQ=MONTHLY;BYDAY=2TU".
			result = "FREQ=MONTHLY;BYDAY=" + howMany + day;

		}

		// Repeat from the completion date
		if (fromDateCompleted) {
			// Also appended to "PARENT".
			result += ";FROMCOMP";
		}

		return result;
	}

	/**
	 * Turns an RRULE back into the display form. Parts are matched by key anywhere in the part;
	 * FROMCOMP is ignored, and an unknown FREQ returns "".
	 */
	public static String convertToToodledo(String input) {
		String result = "";

		// Handle the parent usecase here
		if (input.contains("PARENT")) {
			result = "With Parent";
		} else {

			String[] bits = input.split(";");
			String freq = "";
			String interval = "";
			String byday = "";

			for (int i = 0; i < bits.length; i++) {
				String el = bits[i].toUpperCase();

				if ((el).contains("FREQ=")) {
					freq = el.replace("FREQ=", "");
				} else if (el.contains("INTERVAL=")) {
					interval = el.replace("INTERVAL=", "");
				} else if (el.contains("BYDAY=")){
					byday = el.replace("BYDAY=", "");
				}
			}

			if (freq.equals("DAILY")) {
				if (interval.length() == 0) {
					result = "Daily";
				} else {
					result = "Every " + interval + " Days";
				}
			} else if (freq.equals("WEEKLY")) {
				// INTERVAL wins over BYDAY, so "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO" gives "Every 2
				// Weeks".
				if (interval.length() > 0) {
					result = "Every " + interval + " Weeks";
				} else if (byday.length() != 0) {
					result = "Every " + Repeat.translateShortToLongDayNames(byday);
				} else {
					result = "Weekly";
				}
			} else if (freq.equals("MONTHLY")) {
				if (interval.length() != 0) {
					result = "Every " + interval + " Months";
				} else if (byday.length() > 0) {

					// The last two characters are the day, the number before them is the ordinal

					String day = byday.substring(byday.length() - 2);

					int howMany = 0;

					try {
						howMany = Integer.parseInt(byday.replace(day, ""));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					String longDay = translateShortToLongDayNames(day);

					if (howMany == 1) {
						result = "The 1st " + longDay;
					} else if (howMany == 2) {
						result = "The 2nd " + longDay;
					} else if (howMany == 3) {
						result = "The 3rd " + longDay;
					} else if (howMany == -1) {
						result = "The last " + longDay;
					} else {
						result = "The " + howMany + "th " + longDay;
					}

					result += " of each month";

				} else {
					result = "Monthly";
				}
			} else if (freq.equals("YEARLY")) {
				if (interval.length() == 0) {
					result = "Yearly";
				} else {
					result = "Every " + interval + " Years";
				}

			}

		}
		return result;
	}

	public static String translateShortToLongDayNames(String day) {
		// "MO,WE" gives "Mon, Wed". At least one known code is needed; otherwise substring(2) on
		// the empty result throws.
		String[] parts = day.split(",");

		String result = "";

		for (String element : parts) {

			if (element.equals("MO")) {
				result += ", Mon";
			}

			if (element.equals("TU")) {
				result += ", Tue";
			} else if (element.equals("WE")) {
				result += ", Wed";
			} else if (element.equals("TH")) {
				result += ", Thu";
			} else if (element.equals("FR")) {
				result += ", Fri";
			} else if (element.equals("SA")) {
				result += ", Sat";
			} else if (element.equals("SU")) {
				result += ", Sun";
			}

		}

		return result.substring(2);
	}

	/**
	 * Converts to Ui representation.
	 * @param input User entered string/raw from Toodledo
	 * @return Formatted for particular presets, Parent, Every weekday
	 */
	public static String formatAdvanced(String input){

		String result = "";

		final String SINGLE = "Every 1 Day";

		String lowerCaseInput = input.toLowerCase().trim();

		int foundEvery = lowerCaseInput.indexOf("every");
		int foundEach = lowerCaseInput.indexOf("each");
		int foundParent = lowerCaseInput.indexOf("parent");

		if (lowerCaseInput.equals("daily")){
			result = SINGLE;
		} else if (lowerCaseInput.equals("weekly")) {
			result = "Every 1 week";
		} else if (lowerCaseInput.equals("biweekly")){
			result = "Every 2 Weeks";
		} else if (lowerCaseInput.equals("monthly")){
			result = "Every 1 Month";
		} else if (lowerCaseInput.equals("bimonthly")){
			result = "Every 2 Months";
		} else if (lowerCaseInput.equals("quarterly")){
			result = "Every 3 Months";
		} else if (lowerCaseInput.equals("semiannually")){
			result = "Every 6 Months";
		} else if (lowerCaseInput.equals("yearly")){
			result = "Every 1 Year";
		} else if (foundParent != -1){
			result = "With Parent";
		} else if ((foundEvery != -1 && foundEvery < 5) || (foundEach != -1 && foundEach < 5)) {

			// Sometimes the user could type Every, but many would type "each"

			Pattern MY_PATTERN = Pattern.compile("[a-z]* ([0-9]*)([a-z ,]*)");
			Matcher m = MY_PATTERN.matcher(lowerCaseInput);

			String count = "";
			String rest = "";

			if (m.matches()) {
				count = m.group(1);
				rest = m.group(2);
			}

			// Default the count to 1
			if (Strings.isNullOrEmpty(count)) {
				count = "1";
			}

			if (Strings.isNullOrEmpty(rest)) {
				rest = "";
			}

			String punctuation = "Every ";
			String comma = "";

			// These two-letter probes also hit unit words ("month" has "mo" and "th", "week" has
			// "we"); the unit checks below overwrite result in those cases.
			if (rest.contains("mo")) {
				result += punctuation + comma + "Mon";
				comma  = ", ";
				punctuation = "";
			}

			// Careful on the Tuesday/Thursday thing - Thursday is often written Thur and would clash with tue here
			if (rest.contains("tu") && !rest.contains("tur")) {
				result += punctuation + comma + "Tue";
				comma  = ", ";
				punctuation = "";
			}

			if (rest.contains("we")) {
				result += punctuation + comma + "Wed";
				comma  = ", ";
				punctuation = "";
			}

			if (rest.contains("th")) {
				result += punctuation + comma + "Thu";
				comma  = ", ";
				punctuation = "";
			}

			if (rest.contains("fr")) {
				result += punctuation + comma + "Fri";
				comma  = ", ";
				punctuation = "";
			}

			if (rest.contains("sa")) {
				result += punctuation + comma + "Sat";
				comma  = ", ";
				punctuation = "";
			}

			if (rest.contains("su")) {
				result += punctuation + comma + "Sun";
				comma  = ", ";
			}

			// A count of 1 stays singular, e.g. "each 3 week" becomes "Every 3 Weeks".
			String mod = "s";

			if (count.equals("1")) {
				mod = "";
			}

			// "day" only means days when no day of the week was found
			if (rest.contains("day") && comma.length() == 0) {
				result = "Every " + count + " Day" + mod;
			} else if (rest.contains("week")) {
				result = "Every " + count + " Week" + mod;
			} else if (rest.contains("month")) {
				result = "Every " + count + " Month" + mod;	
			} else if (rest.contains("year")) {
				result = "Every " + count + " Year" + mod;
			}

			// Weekday and weekend presets
			if (rest.contains("weekday")) {
				result = "Every weekday";
			} else if (rest.contains("weekend")) {
				result = "Every weekend";
			}

		} else {

			int howMany;

			// Order matters here
			if (lowerCaseInput.contains("first")){
				howMany = 1;
			} else if (lowerCaseInput.contains("second")){
				howMany = 2;
			} else if (lowerCaseInput.contains("third")){
				howMany = 3;
			} else if (lowerCaseInput.contains("fourth")){
				howMany = 4;
			} else if (lowerCaseInput.contains("fifth")){
				howMany = 5;
			} else if (lowerCaseInput.contains("last")){
				howMany = -1;
			} else {
				// Else take a number from the input, or convert to "every ..."

				Pattern MY_PATTERN = Pattern.compile("[a-z ]* ([0-9]*)([a-z ]*)");
				Matcher m = MY_PATTERN.matcher(lowerCaseInput);

				String count = "";
				String rest = "";

				if (m.matches()) {
					count = m.group(1);
					rest = m.group(2);

				} else {
					// The "Every " prefix sends the retry into the every/each branch, so this
					// recursion ends after one step.
					return formatAdvanced("Every " + lowerCaseInput);
				}

				if (Strings.isNullOrEmpty(count)) {
					return formatAdvanced("Every " + rest);
				} else {
					howMany = Integer.parseInt(count);
				}
			}

			String dayOfWeek = "";

			// The leading space keeps probes off mid-word letters. " th " needs its trailing
			// space, because " the" would otherwise mean Thursday.
			if (lowerCaseInput.contains(" mo"))
				dayOfWeek="Mon";

			if (lowerCaseInput.contains(" tu"))
				dayOfWeek = "Tue";
			else if (lowerCaseInput.contains(" we"))
				dayOfWeek = "Wed";
			else if (lowerCaseInput.contains(" th "))
				dayOfWeek = "Thu";
			else if (lowerCaseInput.contains(" thu"))
				dayOfWeek = "Thu";
			else if (lowerCaseInput.contains(" fr"))
				dayOfWeek = "Fri";
			else if (lowerCaseInput.contains(" sa"))
				dayOfWeek = "Sat";
			else if (lowerCaseInput.contains(" su"))
				dayOfWeek = "Sun";

			// Ordinals above 5 become the last one of the month
			if (howMany > 5){
				result = "The last " + dayOfWeek;
			} else if (howMany == 1){

				result = "The 1st " + dayOfWeek;

			} else if (howMany == 2){

				result = "The 2nd " + dayOfWeek;

			} else if (howMany == 3){

				result = "The 3rd " + dayOfWeek;

			} else if (howMany == -1){

				result = "The last " + dayOfWeek;

			} else {

				result = "The " + howMany + "th " + dayOfWeek;

			}

			result += " of each month";
		}

		return result;
	}
}
