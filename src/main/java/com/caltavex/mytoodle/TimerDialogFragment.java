/*
 * Dialog for viewing and changing a task timer, kept as accumulated seconds plus the time it was
 * started in epoch seconds, which is 0 while stopped. The spinners show the hours and minutes of
 * the value Timer.total gives for that pair. Set stores the spinner values and Start/Stop toggles
 * the running state. Either one reports the new pair to the target fragment, which must implement
 * OnTimerSetListener, and then closes; Cancel closes without reporting.
 */
package com.caltavex.mytoodle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.caltavex.mytoodle.toodledo.model.Timer;

import java.util.ArrayList;
import java.util.List;

public class TimerDialogFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener {
    
    /**
     * Accumulated seconds and the start time in epoch seconds, both read from the arguments and
     * updated before being reported.
     */
    private long timerSeconds;
    private long timerOnTime;

    private Spinner hourSpinner;
    private Spinner minuteSpinner;
    private Button startStopButton;
    private Button cancelButton;
    private Button setButton;

    static TimerDialogFragment newInstance(long timerSeconds, long timerOnTime) {
        TimerDialogFragment f = new TimerDialogFragment();
        Bundle args = new Bundle();
        args.putLong("timer", timerSeconds);
        args.putLong("timerOn", timerOnTime);
        f.setArguments(args);
        return f;
    }

    /**
     * Hours 0 to 100 and minutes 0 to 59 as strings, so each spinner position equals its number
     * and a position can be used directly as a value.
     */
    private static List<String> hourOptions = new ArrayList<>();
    private static List<String> minuteOptions = new ArrayList<>();
    static {
        for (int i=0; i <= 100; i++) hourOptions.add(String.valueOf(i));
        for (int i=0; i <= 59; i++) minuteOptions.add(String.valueOf(i));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Timer");

        timerSeconds = getArguments().getLong("timer");
        timerOnTime = getArguments().getLong("timerOn");

        View root = inflater.inflate(R.layout.timer_dialog, container, false);
        
        hourSpinner = (Spinner) root.findViewById(R.id.spinner_timer_hour);
        TaskEditFragment.StringSpinnerAdapter hourAdapter = new TaskEditFragment.StringSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item, hourOptions.toArray(new String[hourOptions.size()]));
        hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hourSpinner.setAdapter(hourAdapter);

        minuteSpinner = (Spinner) root.findViewById(R.id.spinner_timer_minute);
        TaskEditFragment.StringSpinnerAdapter minuteAdapter = new TaskEditFragment.StringSpinnerAdapter(getActivity(),
                android.R.layout.simple_spinner_item, minuteOptions.toArray(new String[minuteOptions.size()]));
        minuteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minuteSpinner.setAdapter(minuteAdapter);

        // Selecting by position relies on that match, so 2 hours 15 minutes selects positions 2
        // and 15.
        Timer.HourMinute hm = Timer.HourMinute.fromSeconds(Timer.total(timerSeconds, timerOnTime));
        hourSpinner.setSelection(hm.getHour());
        minuteSpinner.setSelection(hm.getMinute());

        startStopButton = (Button) root.findViewById(R.id.button_startstop);
        // The label names the action the button will take: Start when stopped, Stop when running.
        if (timerOnTime == 0) {
            startStopButton.setText("Start");
        } else {
            startStopButton.setText("Stop");
        }
        startStopButton.setOnClickListener(this);

        cancelButton = (Button) root.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);
        setButton = (Button) root.findViewById(R.id.button_set);
        setButton.setOnClickListener(this);

        return root;
    }
    
    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            // Cancel reports nothing, so any spinner changes are discarded.
            dismiss();
        } else if (v == setButton) {
            OnTimerSetListener listener = (OnTimerSetListener) getTargetFragment();
            // Set replaces the total with the spinner values, e.g. 2 h 15 min gives 2*3600 + 15*60
            // = 8100. The spinners already include the running time, so a running timer stays
            // running from now on rather than from its old start.
            timerSeconds = hourSpinner.getSelectedItemPosition()*60*60 +
                    minuteSpinner.getSelectedItemPosition()*60;
            if (timerOnTime != 0)
                timerOnTime = System.currentTimeMillis()/1000;
            listener.onTimerSet(timerSeconds, timerOnTime);
            dismiss();
        } else if (v == startStopButton) {
            if (timerOnTime == 0) {
                // Starting records the current time in seconds and leaves the accumulated total as
                // it is.
                timerOnTime = System.currentTimeMillis()/1000;
            } else {
                // Stopping folds the value from Timer.total into timerSeconds and marks the timer
                // stopped with 0.
                timerSeconds = Timer.total(timerSeconds, timerOnTime);
                timerOnTime = 0;
            }
            ((OnTimerSetListener)getTargetFragment()).onTimerSet(timerSeconds, timerOnTime);
            dismiss();
        }
    }


    public interface OnTimerSetListener {
        public void onTimerSet(long seconds, long timerOnTime);
    }
}
