/*
 * Dialog for editing a comma-separated tag string, with a text box that autocompletes tags and one
 * checkbox per known tag. The two stay in step through onCheckedChanged, which rebuilds the text
 * whenever a box is toggled. Set hands the raw text to the target fragment, which must implement
 * OnTagsSetListener. Cancel closes without reporting, and Clear empties the text and unchecks
 * every box.
 */
package com.caltavex.mytoodle;

import android.os.Bundle;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.caltavex.mytoodle.adapter.TagSpinnerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagEditFragment extends android.support.v4.app.DialogFragment implements CompoundButton.OnCheckedChangeListener {

    private AppCompatMultiAutoCompleteTextView tagsView;
    private Button clearButton;
    private Button setButton;
    private Button cancelButton;

    private String tagsText;

    private List<CheckBox> checkBoxes = new ArrayList<>();

    static TagEditFragment newInstance(String tagsText) {
        TagEditFragment f = new TagEditFragment();
        Bundle args = new Bundle();
        args.putString("tags", tagsText);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Tags");

        tagsText = getArguments().getString("tags");

        View root = inflater.inflate(R.layout.tagedit_dialog, container, false);

        tagsView = (AppCompatMultiAutoCompleteTextView) root.findViewById(R.id.text_tags);
        // A trailing separator leaves the cursor ready for the next tag, so "work, home" becomes
        // "work, home, ".
        if (tagsText.length() > 0) {
            tagsText = tagsText + ", ";
        }
        tagsView.setText(tagsText);
        tagsView.setSelection(tagsText.length());

        TagSpinnerAdapter adapter = new TagSpinnerAdapter(getActivity(),
                android.R.layout.simple_dropdown_item_1line, TagSpinnerAdapter.FLAG_HIDE_NO_TAG);
        tagsView.setAdapter(adapter);
        tagsView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        Set<String> tagsSet = new HashSet<>();
        // Parts are trimmed here by hand: "work, home, " splits into "work", " home" and "", which
        // become work, home and an empty string.
        for(String tagPart : Splitter.on(",").split(tagsText)) {
            tagsSet.add(tagPart.trim());
        }

        LinearLayout tagsLayout = (LinearLayout) root.findViewById(R.id.tags);
        TagSpinnerAdapter tagAdapter = new TagSpinnerAdapter(getActivity(),
                0, TagSpinnerAdapter.FLAG_HIDE_NO_TAG);
        int count = tagAdapter.getCount();
        for (int i = 0; i < count; i++) {
            CheckBox chk = new CheckBox(getActivity());
            String tag = tagAdapter.getItem(i).name;
            chk.setText(tag);
            // Boxes are checked before the listener is attached, so the initial state does not
            // rewrite the text.
            if (tagsSet.contains(tag)) {
                chk.setChecked(true);
            }
            chk.setOnCheckedChangeListener(this);
            tagsLayout.addView(chk);
            checkBoxes.add(chk);
        }

        clearButton = (Button) root.findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is cleared first, so each uncheck below finds nothing to remove and the
                // text stays empty.
                tagsView.setText("");
                for(CheckBox chk : checkBoxes) {
                    chk.setChecked(false);
                }
            }
        });
        // Set passes the text as shown, including any trailing ", ".
        setButton = (Button) root.findViewById(R.id.button_set);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnTagsSetListener) getTargetFragment()).onTagsSet(tagsView.getText().toString());
                dismiss();
            }
        });
        cancelButton = (Button) root.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String tag = buttonView.getText().toString();
        List<String> tags = new ArrayList<>();
        String tagsText = tagsView.getText().toString();
        // The text is parsed again each time, so tags typed by hand are kept; unchecking drops
        // every part equal to the box's label.
        for(String tagPart : Splitter.on(",").trimResults().omitEmptyStrings().split(tagsText)) {
            if (isChecked) {
                tags.add(tagPart);
            } else {
                if (!tagPart.equals(tag)) {
                    tags.add(tagPart);
                }
            }
        }
        // A checked tag goes at the end, so "work, " plus home gives "work, home, ", and
        // unchecking work in "work, home, " gives "home, ".
        if (isChecked)
            tags.add(tag);
        String newTagsText = Joiner.on(", ").join(tags);
        if (newTagsText.length() > 0)
            newTagsText += ", ";
        // The cursor moves to the end so typing continues after the last separator.
        tagsView.setText(newTagsText);
        tagsView.setSelection(newTagsText.length());
    }

    public interface OnTagsSetListener {
        public void onTagsSet(String tags);
    }
}
