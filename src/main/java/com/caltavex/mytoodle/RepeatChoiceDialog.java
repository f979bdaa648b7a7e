/*
 * Shows the repeat choices from Repeat.ALL, or from Repeat.ALL_SUBTASK for a subtask, as a list
 * with the current value marked, followed by an "Advanced" row that opens a second dialog with a
 * text field. newInstance packs the current value and the subtask flag into the arguments, and
 * onCreateDialog reads them back. onCreateDialog then builds the rows through populateAdapter and
 * markIfCurrent, which share the markCurrent flag, and wires a click handler. Every choice is
 * reported as a plain string to the target fragment, which must implement this class's own
 * OnRepeatSelectedListener.
 */
package com.caltavex.mytoodle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.caltavex.mytoodle.toodledo.model.Repeat;

/**
 * Repeat selection dialog that lists the predefined repeats plus an advanced free-text entry.
 */
public class RepeatChoiceDialog extends android.support.v4.app.DialogFragment {
    /**
     * Rebuilt on each onCreateDialog call; its rows follow the order of the chosen Repeat array,
     * with Advanced appended last.
     */
    private ArrayAdapter<String> repeatAdapter;

    private String repeatValue;
    private boolean subtask;
    /**
     * Stays true while no listed repeat has matched repeatValue; if it is still true after the
     * loop, the current value is shown as Advanced.
     */
    private boolean markCurrent;

    static RepeatChoiceDialog newInstance(String repeatValue, boolean isSubtask) {
        RepeatChoiceDialog f = new RepeatChoiceDialog();

        // Supply the repeat value and subtask flag as arguments.
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateDialog.
        args.putString("repeat", repeatValue);
        args.putBoolean("isSubtask", isSubtask);
        f.setArguments(args);

        return f;
    }

    /**
     * Uses exact, case-sensitive equality, so with repeatValue "Weekly" a repeat named "Weekly" is
     * listed as ">  Weekly" and the flag drops to false, while a value differing only in case is
     * left unmarked.
     */
    private String markIfCurrent(String repeat) {
        if (repeat.equals(repeatValue)) {
            markCurrent = false;
            return ">  " + repeat;
        }
        return repeat;
    }

    private void populateAdapter() {
        repeatAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1);

        // Must be reset before the loop, because markIfCurrent can only clear it.
        markCurrent = true;
        for (Repeat repeat : subtask ? Repeat.ALL_SUBTASK : Repeat.ALL) {
            repeatAdapter.add(markIfCurrent(repeat.simple));
        }

        // Add advanced in any case.
        String advanced = "Advanced";
        // Reached with markCurrent still true when no predefined repeat matched, such as a custom
        // "Every 3 Weeks", so Advanced carries the marker instead.
        advanced = markCurrent ? "> " + advanced : advanced;
        repeatAdapter.add(advanced);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        repeatValue = getArguments().getString("repeat");
        subtask = getArguments().getBoolean("isSubtask");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Repeat");

        populateAdapter();
        builder.setAdapter(repeatAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Advanced is always the last item.
                        if (which == (subtask ? Repeat.ALL_SUBTASK.length : Repeat.ALL.length)) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(
                                    getActivity());
                            builder.setTitle("Advanced Repeat");
                            final EditText editText = new EditText(
                                    getActivity());
                            // Prefilled with the current value so it can be edited rather than
                            // retyped.
                            editText.setText(repeatValue);
                            builder.setView(editText);
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });
                            builder.setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });
                            final AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            // getButton returns the button only after show(), and replacing its
                            // click listener bypasses the dialog's own handling, so dismiss has to
                            // be called explicitly. Whatever the field holds, including an empty
                            // string, is passed on.
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    String repeat = editText.getText().toString();
                                                    ((OnRepeatSelectedListener) getTargetFragment()).onRepeatSelected(repeat);
                                                    alertDialog.dismiss();
                                                }
                                            }
                                    );
                        } else {
                            // Pass the repeat's name, without the marker the list may show.
                            String repeat = (subtask ? Repeat.ALL_SUBTASK : Repeat.ALL)[which].simple;
                            ((OnRepeatSelectedListener) getTargetFragment()).onRepeatSelected(repeat);
                        }
                    }
                }
        );

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * A separate type from RepeatFragment.OnRepeatSelectedListener despite the same shape, so a
     * target implementing only that one fails the cast with ClassCastException.
     */
    public interface OnRepeatSelectedListener {
        void onRepeatSelected(String repeatSpec);
    }
}
