/*
 * Shows a dialog for editing one note's text, with optional caps on its character count and byte
 * count. newInstance packs the starting text and both limits into the fragment arguments, and
 * onCreateView reads them back, turns them into input filters and wires the two buttons. Set
 * passes the edited text to the target fragment through OnNoteSetListener and closes the dialog;
 * Cancel only closes it. After layout, a posted task widens the window to fill the screen.
 */
package com.caltavex.mytoodle;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class NoteEditDialogFragment extends DialogFragment {
    private View rootView;
    private EditText noteEditText;
    public interface OnNoteSetListener {
         void onNoteSet(String noteValue);
    }

    private Button cancelButton;
    private Button setButton;

    /**
     * The values go into the arguments Bundle so they survive the fragment being recreated, and
     * onCreateView reads them back under the same three keys. A limit of 0 or less turns that
     * limit off.
     */
    static NoteEditDialogFragment newInstance(String note, int maxLength, int maxNoteByteCount) {
        NoteEditDialogFragment f = new NoteEditDialogFragment();
        Bundle args = new Bundle();
        args.putString("note", note);
        args.putInt("maxlength", maxLength);
        args.putInt("maxbytes", maxNoteByteCount);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Note");
        String note = getArguments().getString("note");
        int maxLength = getArguments().getInt("maxlength");
        int maxByteCount = getArguments().getInt("maxbytes");
        rootView = inflater.inflate(R.layout.note_dialog, container, false);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        noteEditText = (EditText) rootView.findViewById(R.id.note_text);
        noteEditText.setText(note);
        // Each positive limit adds one filter. When neither limit is set the list stays empty and
        // setFilters is skipped, so the EditText keeps its existing filters.
        List<InputFilter> inputFilters = new ArrayList<>();
        if (maxLength > 0)
            inputFilters.add(new InputFilter.LengthFilter(maxLength));
        if ( maxByteCount>0 )
            inputFilters.add(new ByteLengthFilter(maxByteCount));
        if ( inputFilters.size()>0 )
            noteEditText.setFilters(inputFilters.toArray(new InputFilter[]{}));
        cancelButton = (Button) rootView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
        setButton = (Button) rootView.findViewById(R.id.button_set);
        setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((OnNoteSetListener)getTargetFragment()).onNoteSet(noteEditText.getText().toString());
                        dismiss();
                    }
                }
        );
        // stretch the dialog to fill the screen once it is laid out
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // The current window attributes are copied first, so only width and height change
                // and every other setting is kept.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                Window window = getDialog().getWindow();
                params.copyFrom(getDialog().getWindow().getAttributes());
                params.width =  WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(params);
            }
        });
        return rootView;
    }

    /**
     * Shows the dialog, ignoring an IllegalStateException from the transaction.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
        }
    }
}
