package com.caltavex.mytoodle.toodledo.model;

import java.text.DecimalFormat;

public class Length {

	private static DecimalFormat decimalFormat = new DecimalFormat("#.##");
	
	/**
	 * Convert an integer length in minutes to a textual representation 
	 * to be used in Toodledo requests.
	 */
	public static String toText(int minutes) {
		// E.g. 45 gives "45 mins", 90 gives "1.5 hours" and 100 gives "1.67 hours".
		return 
		minutes == 0 
			? "none" 
			: minutes == 1 ? "1 min" : minutes < 60 ? String.valueOf(minutes)+" mins" :
			  minutes == 60 ? "1 hour" : decimalFormat.format(((float)minutes/60f)) + " hours";
	}
	
	/**
	 * Convert a length in text to the # minutes represented.
	 */
	public static int fromText(String textLength) {
		int l = 0;
		
		// Null, "" and "none" give 0, which matches toText(0).
		if( textLength != null && !textLength.equals("") && !textLength.equals("none") ) {
			boolean hours = false;
			// Text with no digits left, e.g. "soon", throws below and yields 0.
			try {
				// Letters and spaces are stripped to leave the number -- eg, "14 Mins", "2hr", etc
				double d = Double.parseDouble( textLength.replaceAll("[A-Za-z ]", "") );
				hours = (textLength.indexOf("h") >= 0 || textLength.indexOf("H") >= 0);
				
				if( hours ) {
					// This rounds, so "1.03 hours" (61.8 minutes), which toText gives for 62, yields 62.
					l = (int)Math.round(d * 60);
				}
				else {
					l = (int)Math.round(d);
				}
			}
			catch(NumberFormatException e) {
				// length could not be interpreted
				l = 0;
			}
		}
		return l;
	}
	
	/**
	 * "90 mins" becomes "1.5 hours", and unparsable text becomes "none".
	 */
	public static String normalize(String textLength) {
		return toText( fromText(textLength) );
	}
}
