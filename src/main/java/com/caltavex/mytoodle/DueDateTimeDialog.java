/*
 * Lets the user edit a task's due mode, due date, due time and alarm in a dialog, and reports the
 * result once. newInstance packs the starting values into the fragment's arguments, and
 * onCreateView unpacks them into fields and wires up the views. The date and time pickers call
 * back into onDateSet and onTimeSet, which rewrite dueDate and dueTime and their text. The
 * applyNextTimeSet flag is shared by the time picker's buttons and onTimeSet, and decides whether
 * a time callback counts. The Set button reads the spinners and sends everything to the target
 * fragment's onDueDateChosen.
 */
package com.caltavex.mytoodle;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Edits due mode, date, time and alarm. The result goes to the object returned by getTargetFragment(), which must
 * implement DueDateCallback or the cast in onClick throws.
 */
public class DueDateTimeDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, View.OnClickListener {
	/**
	 * Position in this array is the due mode: onClick reports the selected position, 0 to 3, and
	 * onCreateView selects the passed dueDateMode back into it.
	 */
	private static final String[] dueModeOptions = { "Due by", "Due on (=)", "Due after (>)", "Due optional (?)" };
	private Spinner dueModeSpinner, alarmSpinner;
	/**
	 * Both are epoch milliseconds, and 0 means no date or no time; several checks below test for 0
	 * or for greater than 0.
	 */
	private long dueDate, dueTime;
	/**
	 * When hasDueTime is false the time row is hidden, and when hasAlarm is false the alarm row
	 * is. With both false, onDateSet submits right after a date is picked.
	 */
	private boolean hasDueTime, hasAlarm;
	private CheckBox alarmCheckBox;
	private Button setButton, cancelButton;
	private TextView dueDateView, dueTimeView;

	/**
	 * Built with the default locale; dfTime always gives 12-hour text such as 2:30 PM, even when
	 * the picker itself shows a 24-hour clock.
	 */
	private DateFormat dfDate = new SimpleDateFormat("MMM d, yyyy");
	private DateFormat dfTime = new SimpleDateFormat("h:mm a");

	/**
	 * Create a new instance of DueDateTimeDialog, providing "dueDateMode" as an
	 * argument.
	 */
	static DueDateTimeDialog newInstance(int dueDateMode, long dueDate, long dueTime, int alarmMode,
			boolean hasDueTime, boolean hasAlarm, boolean pro) {
		// The values travel as fragment arguments rather than fields, so they are still there when
		// the system recreates the fragment and onCreateView runs again.
		DueDateTimeDialog f = new DueDateTimeDialog();

		// Supply input as an argument.
		Bundle args = new Bundle();
		// These keys must match the reads in onCreateView.
		args.putInt("duedatemod", dueDateMode);
		args.putLong("duedate", dueDate);
		args.putLong("duetime", dueTime);
		args.putInt("alarm", alarmMode);
		args.putBoolean("have_duetime", hasDueTime);
		args.putBoolean("have_alarm", hasAlarm);
		args.putBoolean("pro", pro);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle("Due Date/Time");

		// The fields are refilled from the arguments each time the view is built, so edits made
		// before a recreation are not carried over.
		int dueDateMode = getArguments().getInt("duedatemod");
		dueDate = getArguments().getLong("duedate");
		dueTime = getArguments().getLong("duetime");
        int alarmValue = getArguments().getInt("alarm");
        hasDueTime = getArguments().getBoolean("have_duetime");
        hasAlarm = getArguments().getBoolean("have_alarm");
        boolean isPro = getArguments().getBoolean("pro");
        
        View v = inflater.inflate(R.layout.duedatetime_dialog, container, false);

		dueModeSpinner = (Spinner) v.findViewById(R.id.spinner_duedatemod);
		ArrayAdapter<String> dueModeAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_item, dueModeOptions);
		dueModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dueModeSpinner.setAdapter(dueModeAdapter);
		dueModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.d("DudeDateTimeDialogFragment", "id=" + id);
				if (id == -1) {
					dueDateView.setVisibility(View.INVISIBLE);
				} else {
					dueDateView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		dueDateView = (TextView) v.findViewById(R.id.textview_duedate);
		dueDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();

				// With no date set, the picker opens on today, since Calendar.getInstance() starts
				// at the current moment.
				if (dueDate != 0) {
					calendar.setTimeInMillis(dueDate);
				}

				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				// The dialog itself is the listener, so the chosen day arrives in onDateSet.
				DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), DueDateTimeDialog.this, year,
						month, day);
				datePickerDialog.getDatePicker().setCalendarViewShown(true);
				datePickerDialog.getDatePicker().setSpinnersShown(false);
				datePickerDialog.show();
			}
		});

		dueTimeView = (TextView) v.findViewById(R.id.textview_duetime);
		// onDateSet enables the time row again once a date is picked, and disables it when the
		// date is cleared.
		if (dueDate == 0) { // Disable due time if due date is 0
			dueTimeView.setEnabled(false);
		}
		if (hasDueTime) {
			dueTimeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar calendar = Calendar.getInstance();

					if (dueTime > 0) {
						calendar.setTimeInMillis(dueTime);
					}

					// HOUR_OF_DAY gives 0 to 23, which the time picker takes whatever clock format
					// it shows.
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);

					applyNextTimeSet = true;
					TimePickerDialog timePicker = new TimePickerDialog(getActivity(), DueDateTimeDialog.this, hour,
							minute, android.text.format.DateFormat.is24HourFormat(getActivity()));
					timePicker.setButton(TimePickerDialog.BUTTON_NEGATIVE, "Cancel",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														applyNextTimeSet = false; // ignore the next onTimeSet
													}
												});
					timePicker.setButton(TimePickerDialog.BUTTON_NEUTRAL, "Clear",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// A dueTime of 0 is what onClick reports as no time,
													// and the empty text lets the "No time" hint show
													// again.
													dueTime = 0;
													dueTimeView.setText("");
													applyNextTimeSet = false; // ignore the next onTimeSet
												}
											});
					timePicker.show();
				}
			});
		} else {
			dueTimeView.setVisibility(View.GONE);
		}

		dueDateView.setHint("No date");
		dueTimeView.setHint("No time");

		new QuickDateViews(v, this);

		alarmCheckBox = (CheckBox) v.findViewById(R.id.checkbox_alarm);
		// Only the left padding is replaced, by the indent CompatUtils computes for this box; the
		// other three sides keep their values.
		alarmCheckBox.setPadding(CompatUtils.getCheckBoxIndent(getActivity(), alarmCheckBox), alarmCheckBox.getPaddingTop(),
				alarmCheckBox.getPaddingRight(), alarmCheckBox.getPaddingBottom());
		if (hasAlarm) {
			// An alarm needs a date, so without one the box starts unchecked and locked; onDateSet
			// unlocks it when a date is picked.
			if (dueDate == 0) {
				alarmCheckBox.setEnabled(false);
				alarmCheckBox.setChecked(false);
			}

			alarmSpinner = (Spinner) v.findViewById(R.id.spinner_alarm);
			SyncFrequencyAdapter alarmAdapter = new SyncFrequencyAdapter(getActivity(),
					android.R.layout.simple_spinner_item, isPro);
			alarmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			alarmSpinner.setAdapter(alarmAdapter);
			// A stored alarm value above 0 selects its matching spinner entry, but the box is
			// ticked only if there is also a date, so no alarm is sent for a task without one.
			if (alarmValue > 0) {
				alarmCheckBox.setChecked(dueDate != 0);
				int position = alarmAdapter.getPositionForValue(alarmValue);
				alarmSpinner.setSelection(position);
			}
			v.findViewById(R.id.alarm_container).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.alarm_container).setVisibility(View.GONE);
		}

		cancelButton = (Button) v.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(this);
		setButton = (Button) v.findViewById(R.id.button_set);
		setButton.setOnClickListener(this);

		// The mode is restored only along with a date; with no date the spinner stays on its first
		// entry, Due by.
		if (dueDate > 0) {
			dueDateView.setText(dfDate.format(new Date(dueDate)));
			dueModeSpinner.setSelection(dueDateMode);
		}

		if (dueTime > 0) {
			dueTimeView.setText(dfTime.format(new Date(dueTime)));
		}

		return v;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// A year of 0 is taken as clearing the date: dueTime is zeroed with it, and the time and
		// alarm controls are reset and locked.
		if (year == 0) {
			dueDate = 0;
			dueTime = 0;
			this.dueDateView.setText("No date");
			this.dueTimeView.setText("No time");
			this.alarmCheckBox.setChecked(false);
			
			dueTimeView.setEnabled(false);
			alarmCheckBox.setEnabled(false);
			
		} else {
			Calendar calendar = Calendar.getInstance();
	        // Only the day fields change, so the hour, minute, second and millisecond of the
	        // current moment stay in dueDate.
	        calendar.set(Calendar.YEAR, year);
	        calendar.set(Calendar.MONTH, monthOfYear);
	        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			dueDate = calendar.getTimeInMillis();
			dueDateView.setText(dfDate.format(calendar.getTime()));
			
			dueTimeView.setEnabled(true);
			alarmCheckBox.setEnabled(true);
		}
		
		// With neither a time nor an alarm to edit, picking a date acts as pressing Set, which
		// sends the result and dismisses the dialog.
		if (!hasAlarm && !hasDueTime) {
			onClick(setButton);
		}
	}

	private boolean applyNextTimeSet = true;
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// false means this call is dropped, as Cancel and Clear arrange. Resetting the flag to
		// true, here and when the picker opens, means only one call is skipped.
		if (!applyNextTimeSet) {
			applyNextTimeSet = true;
			return; // time was cancelled or cleared
		}
		
		// The date part comes from today, so dueTime holds today's date at the picked time;
		// picking 14:30 gives today at 14:30:00.000 in milliseconds.
		Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Zeroing seconds and milliseconds makes the stored time an exact minute, so the same pick
        // always gives the same value on a given day.
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 00);
		dueTime = calendar.getTimeInMillis();
		dueTimeView.setText(dfTime.format(calendar.getTime()));
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			dismiss();
		} else if (v == setButton) {
			// The alarm sent is 0 unless the box is ticked; when it is, the alarm is the id of the
			// spinner's selected ListItem, cast to int.
			int alarm = 0;
			if (alarmCheckBox != null && alarmCheckBox.isChecked()) {
				ListItem alarmItem = (ListItem) alarmSpinner.getSelectedItem();
				alarm = (int) alarmItem.id;
			}

			((DueDateCallback) getTargetFragment())
					.onDueDateChosen(dueModeSpinner.getSelectedItemPosition(), dueDate, dueTime, alarm);
			dismiss();
		}
	}

	/**
	 * Receives the mode position, the date and time in milliseconds (0 for none) and the alarm
	 * value (0 for none) when Set is pressed or a date pick submits on its own.
	 */
	public static interface DueDateCallback {
		public void onDueDateChosen(int dueDateMode, long dueDate, long dueTime, int alarmMode);
	}
}
