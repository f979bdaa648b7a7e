/*
 * onCreate picks the record kind from the Uri's first path segment and fills a wrapper, from the
 * row when editing or with the first account when adding. It then shows that kind's rows and puts
 * the record's values into them. Done calls save, which checks the name, copies the widgets into
 * the model the wrapper holds and writes it back with insert or update on the same Uri; Cancel
 * only finishes. The record and the widget fields are the state these two steps share.
 */
package com.caltavex.mytoodle;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.caltavex.mytoodle.adapter.AccountAdapter;
import com.caltavex.mytoodle.adapter.GoalSpinnerAdapter;
import com.caltavex.mytoodle.provider.BaseRecord;
import com.caltavex.mytoodle.provider.ContextWrapper;
import com.caltavex.mytoodle.provider.FolderWrapper;
import com.caltavex.mytoodle.provider.GoalWrapper;
import com.caltavex.mytoodle.provider.LocationWrapper;
import com.caltavex.mytoodle.toodledo.model.Folder;
import com.caltavex.mytoodle.toodledo.model.Goal;
import com.caltavex.mytoodle.toodledo.model.GoalLevel;
import com.caltavex.mytoodle.toodledo.model.Location;

import java.util.Arrays;

/**
 * Editor for one folder, context, goal or location, opened by UriListActivity: ACTION_INSERT on
 * the list Uri adds a row, ACTION_EDIT on a row Uri changes it. It shows the name and the fields
 * the sync sends for that kind. A new row gets the first account and a temporary server id, which
 * the sync replaces.
 */
public class OrganizeEditActivity extends BaseToolbarActivity {
    private Uri uri;
    /**
     * True only for ACTION_INSERT; any other action is treated as editing.
     */
    private boolean adding;
    private BaseRecord record;
    private EditText nameField;
    private CheckBox privateBox;
    private Spinner levelSpinner;
    private Spinner contributesSpinner;
    private GoalSpinnerAdapter goalAdapter;
    private CheckBox archivedBox;
    private EditText descriptionField;
    private EditText latField;
    private EditText lonField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uri = getIntent().getData();
        adding = Intent.ACTION_INSERT.equals(getIntent().getAction());
        // In the order of R.array.organize_entries, which also gives the done bar its title.
        int kind = Arrays.asList("folders", "contexts", "goals", "locations").indexOf(uri.getPathSegments().get(0));
        // Must match the name list above: a Uri whose first segment is "goals" gives kind 2 and so
        // a GoalWrapper.
        BaseRecord[] records = { new FolderWrapper(), new ContextWrapper(), new GoalWrapper(), new LocationWrapper() };
        record = records[kind];
        if (adding) {
            record.setAccount(AccountAdapter.firstAccountName(this));
        } else {
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            // If the query finds no row, the wrapper keeps whatever a new wrapper holds and the
            // form opens with those values.
            if (c.moveToFirst()) {
                record.readFromCursor(c);
            }
            c.close();
        }

        nameField = (EditText) findViewById(R.id.name);
        privateBox = (CheckBox) findViewById(R.id.privat);
        levelSpinner = (Spinner) findViewById(R.id.level);
        contributesSpinner = (Spinner) findViewById(R.id.contributes);
        archivedBox = (CheckBox) findViewById(R.id.archived);
        descriptionField = (EditText) findViewById(R.id.description);
        latField = (EditText) findViewById(R.id.lat);
        lonField = (EditText) findViewById(R.id.lon);

        // Only the rows for the record's kind are made visible; the others keep their layout
        // visibility.
        if (record instanceof FolderWrapper) {
            Folder folder = ((FolderWrapper) record).getFolder();
            nameField.setText(folder.name);
            privateBox.setVisibility(View.VISIBLE);
            // privat is a nullable number; only 1 checks the box, while null or 0 leaves it clear.
            privateBox.setChecked(folder.privat != null && folder.privat == 1);
        } else if (record instanceof ContextWrapper) {
            nameField.setText(((ContextWrapper) record).getContext().name);
        } else if (record instanceof GoalWrapper) {
            Goal goal = ((GoalWrapper) record).getGoal();
            nameField.setText(goal.name);
            findViewById(R.id.goal_rows).setVisibility(View.VISIBLE);
            ArrayAdapter<GoalLevel> levelAdapter = new ArrayAdapter<GoalLevel>(this,
                    android.R.layout.simple_spinner_item, GoalLevel.ALL);
            levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            levelSpinner.setAdapter(levelAdapter);
            // The spinner position is the level number itself, so GoalLevel.ALL must be in level
            // order; a null level shows position 0.
            levelSpinner.setSelection(goal.level == null ? 0 : goal.level);
            // The goals offered belong to this record's account, which for a new goal is the first
            // account.
            goalAdapter = new GoalSpinnerAdapter(this, android.R.layout.simple_spinner_item,
                    GoalSpinnerAdapter.showNoGoal, record.getAccount());
            contributesSpinner.setAdapter(goalAdapter);
            // A null contributes is looked up as goal id 0.
            contributesSpinner.setSelection(goalAdapter.findPosition(goal.contributes == null ? 0 : goal.contributes));
            archivedBox.setChecked(goal.archived != null && goal.archived == 1);
        } else {
            Location location = ((LocationWrapper) record).getLocation();
            nameField.setText(location.name);
            findViewById(R.id.location_rows).setVisibility(View.VISIBLE);
            descriptionField.setText(location.description);
            // A missing coordinate shows as empty text, which parseFloat turns back into null on
            // save.
            latField.setText(location.lat == null ? "" : String.valueOf(location.lat));
            lonField.setText(location.lon == null ? "" : String.valueOf(location.lon));
        }

        // Switches the toolbar to the done bar, whose title and buttons are set next.
        setSelectionMode(true);
        // kind also indexes R.array.organize_entries, so a location (kind 3) gets its fourth
        // entry.
        doneBarTitle.setText(getResources().getStringArray(R.array.organize_entries)[kind]);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.organize_edit_activity;
    }

    /**
     * Returns null for empty or non-numeric text such as "" or "abc", and the number for "45.5".
     */
    private static Float parseFloat(EditText field) {
        try {
            return Float.valueOf(field.getText().toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void save() {
        String name = nameField.getText().toString().trim();
        // The name is trimmed first, so a name made only of spaces counts as empty and nothing is
        // saved.
        if (name.length() == 0) {
            nameField.setError(getString(R.string.organize_name_required));
            return;
        }
        // Drawn on every save but used only when adding; an edited row keeps its id.
        long tempId = RandomIds.nextRandomLong();
        if (record instanceof FolderWrapper) {
            Folder folder = ((FolderWrapper) record).getFolder();
            if (adding) folder.id = tempId;
            folder.name = name;
            folder.privat = privateBox.isChecked() ? 1 : 0;
        } else if (record instanceof ContextWrapper) {
            com.caltavex.mytoodle.toodledo.model.Context context = ((ContextWrapper) record).getContext();
            if (adding) context.id = tempId;
            context.name = name;
        } else if (record instanceof GoalWrapper) {
            Goal goal = ((GoalWrapper) record).getGoal();
            if (adding) goal.id = tempId;
            goal.name = name;
            // The level is saved as the spinner position, the inverse of the setSelection in
            // onCreate.
            goal.level = levelSpinner.getSelectedItemPosition();
            goal.contributes = goalAdapter.getItemId(contributesSpinner.getSelectedItemPosition());
            goal.archived = archivedBox.isChecked() ? 1 : 0;
        } else {
            Location location = ((LocationWrapper) record).getLocation();
            if (adding) location.id = tempId;
            location.name = name;
            location.description = descriptionField.getText().toString();
            // Coordinates that don't parse are stored as null instead of blocking the save.
            location.lat = parseFloat(latField);
            location.lon = parseFloat(lonField);
        }
        // insert on the list Uri adds the row; update on the row Uri, with no selection, changes
        // only that row.
        if (adding) {
            getContentResolver().insert(uri, record.toContentValues());
        } else {
            getContentResolver().update(uri, record.toContentValues(), null, null);
        }
        // Closes only after the write call returns; a failed name check returned earlier and left
        // the screen open.
        finish();
    }
}
