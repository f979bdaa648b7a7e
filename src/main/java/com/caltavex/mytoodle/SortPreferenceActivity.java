/*
 * Lets the user set three levels of task sorting, each made of a criterion spinner and a reverse
 * box, stored in "sort_preference" under the "viewby" scope. The criteria come from a string
 * array, copied into a list that can be changed. Entries whose field is not flagged as used in the
 * default preferences are removed before the three spinners are given the one shared adapter.
 * onResume selects the stored labels by text, and onPause writes the selected labels and boxes
 * back in one commit.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

public class SortPreferenceActivity extends BaseToolbarActivity {

    private ArrayAdapter<CharSequence> labelAdapter;
    private ArrayAdapter<String> sortAdapter;
    private Spinner firstSpinner;
    private Spinner secondSpinner;
    private Spinner thirdSpinner;
    private CheckBox firstReverseBox;
    private CheckBox secondReverseBox;
    private CheckBox thirdReverseBox;
    private ArrayList<String> sortItems;
    private String viewBy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            viewBy = intent.getStringExtra("viewby");
        }

        // This adapter serves only as the source of the array's entries and is never set on a
        // spinner.
        labelAdapter = ArrayAdapter.createFromResource(this,
                R.array.pref_sort_entries,
                android.R.layout.simple_spinner_item);
        // copy into a modifiable list so that unused fields can be removed
        sortItems = new ArrayList<String>();
        for (int i = 0; i < labelAdapter.getCount(); ++i) {
            // Each entry is cast to String so that it fits the list that backs sortAdapter.
            sortItems.add((String)labelAdapter.getItem(i));
        }
        // Backed by sortItems, so the removals in removeUnusedFields shrink this list.
        sortAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, sortItems);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Runs before the spinners are given the adapter, so they never show the removed entries.
        removeUnusedFields();

        firstSpinner = (Spinner) findViewById(R.id.first);
        // All three spinners share one adapter, so every level offers the same criteria.
        firstSpinner.setAdapter(sortAdapter);
        secondSpinner = (Spinner) findViewById(R.id.second);
        secondSpinner.setAdapter(sortAdapter);
        thirdSpinner = (Spinner) findViewById(R.id.third);
        thirdSpinner.setAdapter(sortAdapter);

        // The three reverse boxes each get the CompatUtils indent on the left and keep their other
        // paddings.
        firstReverseBox = (CheckBox) findViewById(R.id.first_reverse);
        firstReverseBox.setPadding(
                CompatUtils.getCheckBoxIndent(getApplicationContext(), firstReverseBox),
                firstReverseBox.getPaddingTop(),
                firstReverseBox.getPaddingRight(),
                firstReverseBox.getPaddingBottom());
        secondReverseBox = (CheckBox) findViewById(R.id.second_reverse);
        secondReverseBox.setPadding(
                CompatUtils.getCheckBoxIndent(getApplicationContext(), secondReverseBox),
                secondReverseBox.getPaddingTop(),
                secondReverseBox.getPaddingRight(),
                secondReverseBox.getPaddingBottom());
        thirdReverseBox = (CheckBox) findViewById(R.id.third_reverse);
        thirdReverseBox.setPadding(
                CompatUtils.getCheckBoxIndent(getApplicationContext(), thirdReverseBox),
                thirdReverseBox.getPaddingTop(),
                thirdReverseBox.getPaddingRight(),
                thirdReverseBox.getPaddingBottom());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sort_preference_activity;
    }

    /**
     * A missing flag reads as false, so with no flags set all twelve labels named here are
     * removed. ArrayAdapter.remove drops the first equal entry and ignores an absent one. Entries
     * not named here, such as "Importance" and "Auto", are always kept. Each label must match the
     * array text exactly.
     */
    private void removeUnusedFields() {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean fieldUsed;
        fieldUsed = sharedPref.getBoolean("preference_fields_used_star", false);
        if (!fieldUsed)
            sortAdapter.remove("Star");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_folder", false);
        if (!fieldUsed)
            sortAdapter.remove("Folder");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_context", false);
        if (!fieldUsed)
            sortAdapter.remove("Context");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_goal", false);
        if (!fieldUsed)
            sortAdapter.remove("Goal");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_startdate", false);
        if (!fieldUsed)
            sortAdapter.remove("Start Date");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_duedate", false);
        if (!fieldUsed)
            sortAdapter.remove("Due Date");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_length", false);
        if (!fieldUsed)
            sortAdapter.remove("Length");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_timer", false);
        if (!fieldUsed)
            sortAdapter.remove("Timer");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_priority", false);
        if (!fieldUsed)
            sortAdapter.remove("Priority");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_status", false);
        if (!fieldUsed)
            sortAdapter.remove("Status");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_location", false);
        if (!fieldUsed)
            sortAdapter.remove("Location");
        fieldUsed = sharedPref.getBoolean("preference_fields_used_tag", false);
        if (!fieldUsed)
            sortAdapter.remove("Tag");
    }

    /**
     * Defaults are "Importance" for the first level and "Auto" for the other two. A stored label
     * whose field was removed as unused is not in the list, so getPosition returns -1 for it.
     */
    private void restorePreferences() {
        SharedPreferences pref =
                getSharedPreferences("sort_preference", Context.MODE_PRIVATE);
        firstSpinner.setSelection(
                sortAdapter.getPosition(
                        PreferenceHelper.getScopedString(
                                pref, "preference_sort_first", viewBy, "Importance")));
        secondSpinner.setSelection(
                sortAdapter.getPosition(
                        PreferenceHelper.getScopedString(
                                pref, "preference_sort_second", viewBy, "Auto")));
        thirdSpinner.setSelection(
                sortAdapter.getPosition(
                        PreferenceHelper.getScopedString(
                                pref, "preference_sort_third", viewBy, "Auto")));
        // Each reverse flag defaults to false when no value is stored under its scoped key.
        firstReverseBox.setChecked(
                PreferenceHelper.getScopedBoolean(
                        pref, "preference_sort_first_reverse", viewBy, false));
        secondReverseBox.setChecked(
                PreferenceHelper.getScopedBoolean(
                        pref, "preference_sort_second_reverse", viewBy, false));
        thirdReverseBox.setChecked(
                PreferenceHelper.getScopedBoolean(
                        pref, "preference_sort_third_reverse", viewBy, false));
    }

    /**
     * Writes the labels as text, which restorePreferences then finds again by text. Each selected
     * item is a String from sortItems, cast to fit putScopedText. All six values go into one
     * synchronous commit.
     */
    private void savePreferences() {
        SharedPreferences pref =
                getSharedPreferences("sort_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        PreferenceHelper.putScopedText(pref, ed, "preference_sort_first", viewBy, (CharSequence) firstSpinner.getSelectedItem());
        PreferenceHelper.putScopedText(pref, ed, "preference_sort_second", viewBy, (CharSequence) secondSpinner.getSelectedItem());
        PreferenceHelper.putScopedText(pref, ed, "preference_sort_third", viewBy, (CharSequence) thirdSpinner.getSelectedItem());
        PreferenceHelper.putScopedBoolean(pref, ed, "preference_sort_first_reverse", viewBy, firstReverseBox.isChecked());
        PreferenceHelper.putScopedBoolean(pref, ed, "preference_sort_second_reverse", viewBy, secondReverseBox.isChecked());
        PreferenceHelper.putScopedBoolean(pref, ed, "preference_sort_third_reverse", viewBy, thirdReverseBox.isChecked());
        ed.commit();
    }

    @Override
    protected void onPause() {
        // Saves before the superclass pause, so the choice is stored even when the activity is
        // finishing.
        savePreferences();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setActionBarTitle("Sort Tasks");

        // Runs on every resume, after the superclass, so the spinners reflect the last commit.
        restorePreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up acts as Back, which finishes the activity through onPause and so saves.
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
