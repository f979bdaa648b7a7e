/*
 * Stores a time of day as an H:M string preference and edits it in a custom dialog with a
 * TimePicker and cancel, clear and set buttons. hour and minute hold the current value, and 99 in
 * either means no time. parseHour and parseMinute turn a stored string into these fields, mapping
 * null, malformed or out-of-range parts to 99. setTime persists and notifies, and updateSummary
 * shows None or a 12-hour form.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimePreference extends DialogPreference {
    
	private int hour = 0;
	private int minute = 0;
	private TimePicker timePicker = null;

    /**
     * No zero padding: 9 and 5 give 9:5, and the cleared value gives 99:99.
     */
    public String formatTime(int hour, int minute) {
    	return String.valueOf(hour) + ":" + String.valueOf(minute);
    }
    
    /**
     * For example, hour 21 and minute 5 build 21:5, which formatForDisplay shows as 09:05 PM in an
     * English locale.
     */
    public void updateSummary() {
    	if (hour == 99 || minute == 99)
    		setSummary("None");
    	else
    		setSummary(formatForDisplay(String.valueOf(hour) + ":" + String.valueOf(minute)));
    }
    
    @Override
    protected View onCreateDialogView() {
		Context context = getContext();
    	return LayoutInflater.from(context).inflate(R.layout.time_preference, new LinearLayout(context), false);
    }

    /**
     * The change listener may veto; only when it accepts is the time stored, the summary refreshed
     * and the dialog closed.
     */
    private void saveTime(int hour, int minute) {
		String time = formatTime(hour, minute);
		if (callChangeListener(time)) {
		    setTime(hour, minute);
			updateSummary();
	    	getDialog().dismiss();
		}
    }
    
	@Override
    protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		view.findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear saves the 99 value for both fields, which the summary shows as None.
				saveTime(99, 99);
			}
		});
		view.findViewById(R.id.setButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hour = timePicker.getCurrentHour();
				minute = timePicker.getCurrentMinute();
				saveTime(hour, minute);
			}
		});
		timePicker = (TimePicker) view.findViewById(R.id.timePicker);
		if (timePicker != null) {
			// An unset field opens the picker at 0.
			timePicker.setCurrentHour((this.hour == 99 ? 0 : this.hour));
			timePicker.setCurrentMinute((this.minute == 99 ? 0 : this.minute));
		}
    }
    
    /**
     * Takes the part before the first colon and needs at least two parts; for example 7:30 gives
     * 7, while 24:00, x:30, 730 and null give 99.
     */
    public static int parseHour(String value) {
    	int parsed = 99;
    	
    	if (value != null) {
	    	String[] temp = value.split(":");
	    	if (temp.length >= 2) {
		    	try {
		    		parsed = Integer.parseInt(temp[0]);
		    		if (parsed > 23 || parsed < 0)
		    			parsed = 99;
		    	} catch (Exception e) {
		    		Log.e("DialogPreference", "Illegal hour value: " + value);
		    		parsed = 99;
		    	}
	    	}
    	} else {
    		parsed = 99;
    	}
    	return parsed;
    }
    
	/**
	 * Same rules on the part after the first colon, with a range of 0 to 59; for example 7:30
	 * gives 30 and 7:75 gives 99.
	 */
	public static int parseMinute(String value) {
    	int parsed = 99;
    	
    	if (value != null) {
	    	String[] temp = value.split(":");
	    	if (temp.length >= 2) {
		    	try {
		    		parsed = Integer.parseInt(temp[1]);
		    		if (parsed > 59 || parsed < 0)
		    			parsed = 99;
		    	} catch (Exception e) {
		    		Log.e("DialogPreference", "Illegal minute value: " + value);
		    		parsed = 99;
		    	}
	    	}
    	} else {
    		parsed = 99;
    	}
    	return parsed;
	}
	
    public TimePreference(Context ctxt, AttributeSet attrs) {
    	super(ctxt, attrs);
    	// Empty button texts below leave only the layout's own buttons, which onBindDialogView
    	// wires.
    	setDialogLayoutResource(R.layout.time_preference);
    	setPositiveButtonText(""); // empty text hides the default dialog buttons
    	setNegativeButtonText("");
    }
 
    /**
     * Persists the H:M string, then tells dependents and listeners of the change; the summary is
     * refreshed separately.
     */
    public void setTime(int hour, int minute) {
    	this.hour = hour;
    	this.minute = minute;
    	persistString(formatTime(hour, minute));
    	notifyDependencyChange(shouldDisableDependents());
        notifyChanged();
    }
    
    @Override 
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string for onSetInitialValue.
        return a.getString(index);
    }
 
    // Implement this to set the initial value of the Preference
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) { 
        String time = null;
        if (restoreValue) {
            time = getPersistedString("99:99"); // nothing set by default
        } else {
            // When not restoring, the XML default string is parsed with the same rules.
            time = defaultValue.toString();
        }
        this.setTime(parseHour(time), parseMinute(time));
        updateSummary();
    }

    /**
     * Parses HH:mm in the default locale and returns null for null or unparseable input.
     */
    public static Date parseTime(String time) {
    	Date result = null;
    	if (time != null) {
	    	try {
				result = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(time);
			} catch (ParseException e) {
			}
    	}
    	return result;
    }

    /**
     * Null gives an empty string, and text that does not parse is returned unchanged, so 99:99
     * shows as itself.
     */
    public static String formatForDisplay(String time) {
    	Date parse = parseTime(time);
    	String result = "";
    	if (time == null)
    		result = "";
    	else if (parse == null)
    		result = time;
    	else
    		result = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(parse);
    	return result;
    }

}
