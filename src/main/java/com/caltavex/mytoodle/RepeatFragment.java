/*
 * Lets the user compose a repeat rule in one of five modes (none, with parent for subtasks only,
 * every N units, the Nth weekday of each month, or a set of weekdays) and returns it as text.
 * onCreateView binds the views and configures the NumberPickers. It then matches substrings in the
 * lowercased incoming value to choose the starting mode and preset the pickers or checkboxes.
 * RadioCheckListener keeps the five radios exclusive, swaps the visible option views and records
 * the mode in checkedRadioId, the state every part shares. On OK, buildRepeatString turns that
 * mode and the widget values into text for the target fragment.
 */
package com.caltavex.mytoodle;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.caltavex.mytoodle.toodledo.model.Repeat;

import java.util.ArrayList;
import java.util.List;

public class RepeatFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener {
    /**
     * Holds the five mode radios in the order none, with parent, every, Nth weekday, weekdays;
     * RadioCheckListener walks this list to uncheck each button except the one just checked.
     */
    private List<RadioButton> radioButtons = new ArrayList<RadioButton>();

    private NumberPicker everyNumberPicker;
    private NumberPicker everyUnitPicker;
    private NumberPicker onTheXthNumberPicker;
    private NumberPicker onTheXthDayPicker;
    private LinearLayout daysOfWeekLayout;
    /**
     * Index 0 is Sunday through 6 for Saturday, the same order as weekdayNames, checkWeekdays and
     * buildWeekdaysString.
     */
    private CheckBox[] weekdayCheckBoxes = new CheckBox[7];

    private RadioButton withParentRadio;

    private Button okButton, cancelButton;

    private String repeatText;
    private boolean subtask;
    /**
     * Id of the selected mode radio; it must hold one of the five ids before any radio is checked,
     * since hideCurrentOptions and buildRepeatString throw on any other value.
     */
    private int checkedRadioId;

    /**
     * The unit arrays share one index, 0 day, 1 week, 2 month, 3 year, which is the value range of
     * everyUnitPicker.
     */
    private static final String[] unitSingular = {"Day", "Week", "Month", "Year"};
    private static final String[] frequencyNames = {"Daily", "Weekly", "Monthly", "Yearly"};
    private static final String[] unitPlurals = {"Days", "Weeks", "Months", "Years"};
    private static final String[] ordinalNames = {"1st", "2nd", "3rd", "4th", "5th", "last"};
    /**
     * The trailing space lets buildRepeatString write "Sun of each month." directly, and makes
     * restoreOnTheXth match a day name only when a space follows it.
     */
    private static final String[] weekdayNames = {"Sun ", "Mon ", "Tue ", "Wed ", "Thu ", "Fri ", "Sat "};

    static RepeatFragment newInstance(String repeatValue, boolean isSubtask) {
        RepeatFragment f = new RepeatFragment();

        // Supply the repeat value and subtask flag as arguments.
        Bundle args = new Bundle();
        args.putString("repeat", repeatValue);
        args.putBoolean("isSubtask", isSubtask);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // All matching below runs on this lowercased copy; a null argument would make toLowerCase
        // throw.
        repeatText = getArguments().getString("repeat").toLowerCase();
        subtask = getArguments().getBoolean("isSubtask");
        View v = inflater.inflate(R.layout.repeat_layout, container, false);

        everyNumberPicker = (NumberPicker) v.findViewById(R.id.every_number);
        everyUnitPicker = (NumberPicker) v.findViewById(R.id.every_day_wk_mon_year);
        onTheXthNumberPicker = (NumberPicker) v.findViewById(R.id.onthexth_number);
        onTheXthDayPicker = (NumberPicker) v.findViewById(R.id.onthexth_day);
        daysOfWeekLayout = (LinearLayout) v.findViewById(R.id.days_of_week);

        weekdayCheckBoxes[0] = (CheckBox) v.findViewById(R.id.cb_sunday);
        weekdayCheckBoxes[1] = (CheckBox) v.findViewById(R.id.cb_monday);
        weekdayCheckBoxes[2] = (CheckBox) v.findViewById(R.id.cb_tuesday);
        weekdayCheckBoxes[3] = (CheckBox) v.findViewById(R.id.cb_wednesday);
        weekdayCheckBoxes[4] = (CheckBox) v.findViewById(R.id.cb_thursday);
        weekdayCheckBoxes[5] = (CheckBox) v.findViewById(R.id.cb_friday);
        weekdayCheckBoxes[6] = (CheckBox) v.findViewById(R.id.cb_saturday);

        radioButtons.add((RadioButton) v.findViewById(R.id.radio_none));
        radioButtons.add((RadioButton) v.findViewById(R.id.radio_with_parent));
        radioButtons.add((RadioButton) v.findViewById(R.id.radio_every));
        radioButtons.add((RadioButton) v.findViewById(R.id.radio_on_the_xth));
        radioButtons.add((RadioButton) v.findViewById(R.id.radio_days_of_week));

        for (RadioButton radio : radioButtons) {
            // Exclusivity among the radios is kept by this listener in code.
            radio.setOnCheckedChangeListener(new RadioCheckListener());
        }

        withParentRadio = (RadioButton) v.findViewById(R.id.radio_with_parent);
        // The with-parent mode applies only to subtasks, so the radio is hidden otherwise.
        withParentRadio.setVisibility(subtask ? View.VISIBLE : View.GONE);

        cancelButton = (Button) v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        okButton = (Button) v.findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

        getDialog().getWindow().setTitle("Repeat");

        // Pickers are configured first because selectInitialRadio sets their values and relies on
        // their ranges and labels being in place.
        setupPickers();
        selectInitialRadio();

        return v;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupPickers() {
        setupEveryPickers();
        setupOnTheXthPickers();
    }

    private void selectInitialRadio() {
        // Order matters because keywords overlap: "the 2nd tue of each month." also contains
        // "month", so "each" is tested before the unit words. Text matching none of the tests,
        // such as "every mon, wed", falls through to the weekday checkboxes.
        if (repeatText.contains(Repeat.NONE.simple.toLowerCase())) {
            checkedRadioId = R.id.radio_none;
        } else if (repeatText.contains("each")) {
            restoreOnTheXth();
        } else if (repeatText.contains("day") || repeatText.contains("week") || repeatText.contains("month")
                || repeatText.contains("year") || repeatText.contains("daily") || repeatText.contains("weekly")
                || repeatText.contains("monthly") || repeatText.contains("yearly") || repeatText.contains("quarterly")
                || repeatText.contains("semiannually")) {
            restoreEvery();
        } else if (repeatText.contains("parent")) {
            checkedRadioId = R.id.radio_with_parent;
        } else {
            checkWeekdays();
        }

        // Checking the radio fires RadioCheckListener, which hides the options of the already-set
        // checkedRadioId and then shows that same mode's options.
        for (RadioButton radio : radioButtons) {
            if (checkedRadioId == radio.getId()) {
                radio.setChecked(true);
                break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupOnTheXthPickers() {
        // The picker's value is an index into ordinalNames; the array supplies only the displayed
        // text.
        onTheXthNumberPicker.setDisplayedValues(ordinalNames);
        onTheXthNumberPicker.setMinValue(0);
        onTheXthNumberPicker.setMaxValue(5);
        // By default, Android will wrap scrolling.
        onTheXthNumberPicker.setWrapSelectorWheel(false);
        // By default, Android will pop up the keyboard.
        onTheXthNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Takes the picker out of its parent's state save and restore pass while leaving its own
        // state saving on.
        onTheXthNumberPicker.setSaveFromParentEnabled(false);
        onTheXthNumberPicker.setSaveEnabled(true);

        onTheXthDayPicker.setDisplayedValues(weekdayNames);
        onTheXthDayPicker.setMinValue(0);
        onTheXthDayPicker.setMaxValue(6);
        onTheXthDayPicker.setWrapSelectorWheel(false);
        onTheXthDayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        onTheXthDayPicker.setSaveFromParentEnabled(false);
        onTheXthDayPicker.setSaveEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupEveryPickers() {
        everyNumberPicker.setMinValue(1);
        // Starts at 1 because buildRepeatString turns a count of 1 into a frequency name such as
        // "Weekly".
        everyNumberPicker.setMaxValue(51);
        everyNumberPicker.setWrapSelectorWheel(false);
        everyNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        everyNumberPicker.setSaveFromParentEnabled(false);
        everyNumberPicker.setSaveEnabled(true);
        everyNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps the unit labels in step with the number: 1 shows "Week", 2 or more shows
                // "Weeks"; only the labels swap, and the selected unit index stays the same.
                if (newVal > 1) {
                    everyUnitPicker.setDisplayedValues(unitPlurals);
                } else {
                    everyUnitPicker.setDisplayedValues(unitSingular);
                }
            }
        });

        // Starts singular to match the picker's lowest value of 1.
        everyUnitPicker.setDisplayedValues(unitSingular);
        everyUnitPicker.setMinValue(0);
        everyUnitPicker.setMaxValue(3);
        everyUnitPicker.setWrapSelectorWheel(false);
        everyUnitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        everyUnitPicker.setSaveFromParentEnabled(false);
        everyUnitPicker.setSaveEnabled(true);
    }

    private void checkWeekdays() {
        checkedRadioId = R.id.radio_days_of_week;
        // Each box is set from a substring test, so "every sun, fri" checks boxes 0 and 5 and
        // clears the rest.
        weekdayCheckBoxes[0].setChecked(repeatText.contains("sun"));
        weekdayCheckBoxes[1].setChecked(repeatText.contains("mon"));
        weekdayCheckBoxes[2].setChecked(repeatText.contains("tue"));
        weekdayCheckBoxes[3].setChecked(repeatText.contains("wed"));
        weekdayCheckBoxes[4].setChecked(repeatText.contains("thu"));
        weekdayCheckBoxes[5].setChecked(repeatText.contains("fri"));
        weekdayCheckBoxes[6].setChecked(repeatText.contains("sat"));
    }

    private void restoreOnTheXth() {
        checkedRadioId = R.id.radio_on_the_xth;
        // Match is either 1st..5th or last
        int resultIndex = 0;
        // The first match wins, scanning 1st to 5th and then last; with no match, both pickers
        // fall back to index 0. For example, "the last fri of each month." gives ordinal 5 and day
        // 5.
        for (int i = 0; i < ordinalNames.length; i++) {
            if (repeatText.contains(ordinalNames[i].toLowerCase())) {
                resultIndex = i;
                break;
            }
        }
        onTheXthNumberPicker.setValue(resultIndex);

        resultIndex = 0;
        for (int i = 0; i < weekdayNames.length; i++) {
            if (repeatText.contains(weekdayNames[i].toLowerCase())) {
                resultIndex = i;
                break;
            }
        }
        onTheXthDayPicker.setValue(resultIndex);
    }

    private void restoreEvery() {
        checkedRadioId = R.id.radio_every;

        // Normalize named repeats to "every N unit".
        if (repeatText.contains("daily")) {
            repeatText = "every 1 day";
        } else if (repeatText.contains("biweekly")) {
            // Tested before "weekly", which "biweekly" contains.
            repeatText = "every 2 weeks";
        } else if (repeatText.contains("weekly")) {
            repeatText = "every 1 week";
        } else if (repeatText.contains("bimonthly")) {
            // Tested before "monthly", which "bimonthly" contains.
            repeatText = "every 2 months";
        } else if (repeatText.contains("monthly")) {
            repeatText = "every 1 month";
        } else if (repeatText.contains("quarterly")) {
            repeatText = "every 3 months";
        } else if (repeatText.contains("semiannually")) {
            repeatText = "every 6 months";
        } else if (repeatText.contains("yearly")) {
            repeatText = "every 1 year";
        }

        // After normalizing, "every 3 weeks" splits into three tokens and the middle one sets the
        // number; any other token count leaves the number picker as it was, and a non-numeric
        // middle token throws NumberFormatException.
        String[] tokens = repeatText.split(" ");
        if (tokens.length == 3) {
            everyNumberPicker.setValue(Integer.parseInt(tokens[1]));
        }

        // The plural is tested first and ends the loop, since each plural contains its singular.
        // So "every 3 weeks" selects index 1 with plural labels, and "every 1 month" selects index
        // 2 with singular labels.
        for (int i = 0; i < unitSingular.length; i++) {
            if (repeatText.contains(unitPlurals[i].toLowerCase())) {
                everyUnitPicker.setDisplayedValues(unitPlurals);
                everyUnitPicker.setValue(i);
                break;
            } else if (repeatText.contains(unitSingular[i].toLowerCase())) {
                everyUnitPicker.setDisplayedValues(unitSingular);
                everyUnitPicker.setValue(i);
            }
        }
    }

    /**
     * Moves a view up from one full height of itself below its place to its place, over 200 ms;
     * each call builds a new instance for the view it is started on.
     */
    private Animation createSlideInAnimation() {
        Animation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f
        );
        anim.setDuration(200);
        return anim;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel closes the dialog without notifying the target.
            case R.id.cancelButton:
                getDialog().dismiss();
                break;
            case R.id.okButton:
                // Whatever getTargetFragment() returns must implement OnRepeatSelectedListener, or this cast
                // throws ClassCastException.
                String repeat = buildRepeatString();
                ((OnRepeatSelectedListener) getTargetFragment()).onRepeatSelected(repeat);
                getDialog().dismiss();
                break;
        }
    }

    /**
     * Examples: in the every mode, 1 with unit 1 gives "Weekly" and 3 with unit 2 gives "Every 3
     * Months"; in the Nth mode, ordinal 5 with day 5 gives "The last Fri of each month."
     */
    private String buildRepeatString() {
        String repeat;

        switch (checkedRadioId) {
            case R.id.radio_none:
                repeat = Repeat.NONE.simple;
                break;
            case R.id.radio_with_parent:
                repeat = "With Parent";
                break;
            case R.id.radio_every:
                int number = everyNumberPicker.getValue();
                if (number == 1) {
                    repeat = frequencyNames[everyUnitPicker.getValue()];
                } else {
                    repeat = "Every " + number + " " + unitPlurals[everyUnitPicker.getValue()];
                }
                break;
            case R.id.radio_on_the_xth:
                repeat = "The " + ordinalNames[onTheXthNumberPicker.getValue()] + " ";
                repeat += weekdayNames[onTheXthDayPicker.getValue()] + "of each month.";
                break;
            case R.id.radio_days_of_week:
                repeat = buildWeekdaysString();
                // No checked box yields Repeat.NONE's name instead of a bare "Every ".
                repeat = repeat.length() > 0 ? "Every " + repeat : Repeat.NONE.simple;
                break;
            default:
                throw new IllegalArgumentException("Unknown radio button: " + checkedRadioId);
        }

        return repeat;
    }

    private String buildWeekdaysString() {
        // Each checked day adds ", Day", except Sunday, which adds " Sun". The regex then strips
        // leading and trailing commas, spaces and tabs, so Sun plus Wed gives "Sun, Wed" and Mon
        // alone gives "Mon".
        String repeat = new String();
        repeat += weekdayCheckBoxes[0].isChecked() ? " Sun" : "";
        repeat += weekdayCheckBoxes[1].isChecked() ? ", Mon" : "";
        repeat += weekdayCheckBoxes[2].isChecked() ? ", Tue" : "";
        repeat += weekdayCheckBoxes[3].isChecked() ? ", Wed" : "";
        repeat += weekdayCheckBoxes[4].isChecked() ? ", Thu" : "";
        repeat += weekdayCheckBoxes[5].isChecked() ? ", Fri" : "";
        repeat += weekdayCheckBoxes[6].isChecked() ? ", Sat" : "";

        return repeat.replaceAll("^[, \t]+|[, \t]+$", "");

    }

    /**
     * A separate type from RepeatChoiceDialog.OnRepeatSelectedListener; the target fragment must
     * implement this one for the cast in onClick to succeed.
     */
    public interface OnRepeatSelectedListener {
        void onRepeatSelected(String repeatSpec);
    }

    private final class RadioCheckListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only concerned with the button that was ON.
            if (!isChecked) return;

            // The setChecked(false) calls re-enter this listener with isChecked false and return
            // at once, so only the checked button's pass reaches the code below.
            for (RadioButton radio : radioButtons) {
                // Deselect all other radio options.
                if (radio != buttonView) {
                    radio.setChecked(false);
                    continue;
                }

                // Rotate UI stuff to hide old and show new.
                hideCurrentOptions();
                checkedRadioId = radio.getId();
                showOptionsFor(checkedRadioId);
            }
        }

        private void showOptionsFor(int currentSelectedId) {
            switch (currentSelectedId) {
                case R.id.radio_every:
                    everyNumberPicker.startAnimation(createSlideInAnimation());
                    everyNumberPicker.setVisibility(View.VISIBLE);
                    everyUnitPicker.startAnimation(createSlideInAnimation());
                    everyUnitPicker.setVisibility(View.VISIBLE);
                    break;
                case R.id.radio_days_of_week:
                    daysOfWeekLayout.startAnimation(createSlideInAnimation());
                    daysOfWeekLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.radio_none:
                case R.id.radio_with_parent:
                    break;
                case R.id.radio_on_the_xth:
                    onTheXthDayPicker.startAnimation(createSlideInAnimation());
                    onTheXthDayPicker.setVisibility(View.VISIBLE);
                    onTheXthNumberPicker.startAnimation(createSlideInAnimation());
                    onTheXthNumberPicker.setVisibility(View.VISIBLE);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown radio button: " + currentSelectedId);
            }
        }

        private void hideCurrentOptions() {
            // Reads the mode being left; an id outside the five reaches the default branch and
            // throws.
            switch (checkedRadioId) {
                case R.id.radio_every:
                    everyNumberPicker.setVisibility(View.GONE);
                    everyUnitPicker.setVisibility(View.GONE);
                    break;
                case R.id.radio_days_of_week:
                    daysOfWeekLayout.setVisibility(View.GONE);
                    daysOfWeekLayout.setVisibility(View.GONE);
                    break;
                case R.id.radio_none:
                case R.id.radio_with_parent:
                    break;
                case R.id.radio_on_the_xth:
                    onTheXthDayPicker.setVisibility(View.GONE);
                    onTheXthNumberPicker.setVisibility(View.GONE);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown radio button: " + checkedRadioId);
            }

        }
    }
}
