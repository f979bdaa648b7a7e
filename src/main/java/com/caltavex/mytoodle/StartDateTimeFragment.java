/*
 * Dialog for picking a start date and, when enabled, a start time, both held as millisecond
 * timestamps where 0 means unset. onCreateView reads the starting values from the arguments that
 * newInstance builds. The date and time views open platform pickers, and their callbacks,
 * onDateSet and onTimeSet, update the fields and labels. Set passes the current pair to the target
 * fragment and Cancel closes without reporting. When the start time is turned off, the time view
 * is hidden and any date choice is reported at once.
 */
package com.caltavex.mytoodle;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class StartDateTimeFragment extends android.support.v4.app.DialogFragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, View.OnClickListener {

    private TextView startDateView;
    private TextView startTimeView;
    private Button cancelButton;
    private Button setButton;

    /**
     * Epoch milliseconds, 0 meaning no date or no time; startTime carries a full date as well as
     * the time of day.
     */
    private long startDate;
    private long startTime;
    private boolean haveStartTime;
    /**
     * While true, the next onTimeSet is applied. Cancel and Clear set it false so that one
     * onTimeSet is skipped, and it then resets to true, as it does each time the picker opens.
     */
    private boolean applyNextTimeSet = true;

    private DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    private DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

    /**
     * These argument keys must match the ones read back in onCreateView.
     */
    static StartDateTimeFragment newInstance(long startDate, long startTime, boolean haveStartTime) {
        StartDateTimeFragment f = new StartDateTimeFragment();
        Bundle args = new Bundle();
        args.putLong("startdate", startDate);
        args.putLong("starttime", startTime);
        args.putBoolean("have_starttime", haveStartTime);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Start Date/Time");

        startDate = getArguments().getLong("startdate");
        startTime = getArguments().getLong("starttime");
        haveStartTime = getArguments().getBoolean("have_starttime");

        View root = inflater.inflate(R.layout.startdatetime_dialog, container, false);
        
        startDateView = (TextView) root.findViewById(R.id.textview_startdate);
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar cal;
                // With no date set, the picker opens on today's date.
                if (startDate == 0) {
                    cal = new GregorianCalendar();
                } else {
                    cal = new GregorianCalendar();
                    cal.setTimeInMillis(startDate);
                }
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), StartDateTimeFragment.this, year, month, day);
                dialog.getDatePicker().setCalendarViewShown(true);
                dialog.getDatePicker().setSpinnersShown(false);
                dialog.show();
            }
        });
        startTimeView = (TextView) root.findViewById(R.id.textview_starttime);
        // A time needs a date, so with no date the time view starts empty and disabled until
        // onDateSet enables it.
        if (haveStartTime) {
            if (startDate == 0) {
                startTimeView.setText("");
                startTimeView.setEnabled(false);
            }
            startTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar cal = Calendar.getInstance();
                    // With no start time, the picker opens at the current hour and minute.
                    if (startTime > 0)
                        cal.setTimeInMillis(startTime);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    applyNextTimeSet = true;
                    TimePickerDialog dialog = new TimePickerDialog(getActivity(), StartDateTimeFragment.this, hour, minute,
                            android.text.format.DateFormat.is24HourFormat(getActivity()));
                    dialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyNextTimeSet = false;
                        }
                    });
                    dialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, "Clear", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clear empties the time at once, without waiting for Set.
                            startTime = 0;
                            startTimeView.setText("");
                            applyNextTimeSet = false;
                        }
                    });
                    dialog.show();
                }
            });
        } else {
            startTimeView.setVisibility(View.GONE);
        }
        startDateView.setHint("No date");
        startTimeView.setHint("No time");

        new QuickDateViews(root, this);
        
        cancelButton = (Button) root.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        setButton = (Button) root.findViewById(R.id.button_set);
        setButton.setOnClickListener(this);

        // The labels are filled after the listeners are set up, and a value of 0 shows empty text
        // so the hints appear.
        if (startDate > 0) {
            startDateView.setText(dateFormat.format(new Date(startDate)));
        } else {
            startDateView.setText("");
        }
        if (startTime > 0) {
            startTimeView.setText(timeFormat.format(new Date(startTime)));
        } else {
            startTimeView.setText("");
        }

        return root;
    }
    
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // A year of 0 clears the date and the time together and disables the time view, since a
        // time cannot stand without a date.
        if (year == 0) {
            startDate = 0;
            startTime = 0;
            startDateView.setText("");
            startTimeView.setText("");
            startTimeView.setEnabled(false);
        } else {
            // The calendar starts at the current moment and only year, month and day change, so
            // startDate keeps the current time of day: picking a day at 15:20 gives that day at
            // 15:20 local time.
            GregorianCalendar cal = new GregorianCalendar();
            cal.set(GregorianCalendar.YEAR, year);
            cal.set(GregorianCalendar.MONTH, month);
            cal.set(GregorianCalendar.DATE, day);
            startDate = cal.getTimeInMillis();
            startDateView.setText(dateFormat.format(cal.getTime()));
            startTimeView.setEnabled(true);
        }
        // Without a start time there is nothing more to choose, so the date is reported and the
        // dialog closes right away.
        if (!haveStartTime)
            onClick(setButton);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Skip the time set that follows the Cancel or Clear button.
        if (!applyNextTimeSet) {
            applyNextTimeSet = true;
        } else {
            // In the same way, startTime is today's date with the chosen hour and minute and the
            // current seconds, so picking 9:05 gives today at 9:05 local time.
            GregorianCalendar cal = new GregorianCalendar();
            cal.set(GregorianCalendar.HOUR_OF_DAY, hour);
            cal.set(GregorianCalendar.MINUTE, minute);
            startTime = cal.getTimeInMillis();
            startTimeView.setText(timeFormat.format(cal.getTime()));
        }
    }

    @Override
    public void onClick(View v) {
        // Set needs a target fragment that implements OnStartDateTimeSetListener, because the cast
        // fails otherwise.
        if (v == cancelButton) {
            dismiss();
        } else if (v == setButton) {
            ((OnStartDateTimeSetListener) getTargetFragment()).onStartDateTimeSet(startDate, startTime);
            dismiss();
        }
    }
    
    public interface OnStartDateTimeSetListener {
        public void onStartDateTimeSet(long startDate, long startTime);
    }
}
