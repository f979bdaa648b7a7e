/*
 * Lets the user pick one sort criterion for notes and a reverse flag, stored in
 * "sort_notes_preference" under the scope given by the "viewby" extra. The spinner lists the
 * entries of a string array. onResume selects the stored label and onPause writes the selected
 * label back as text, so the stored value and an array entry must match exactly.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

public class SortNotesPreferenceActivity extends BaseToolbarActivity {

    private ArrayAdapter<CharSequence> sortAdapter;
    private Spinner sortSpinner;
    private CheckBox reverseBox;
    private String viewBy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            viewBy = intent.getStringExtra("viewby");
        }

        // sort spinner
        sortAdapter = ArrayAdapter.createFromResource(this,
                R.array.pref_sort_notes_entries,
                android.R.layout.simple_spinner_item);
        // The drop-down uses the platform's dropdown item layout, while the closed spinner uses
        // the simple item layout.
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner = (Spinner) findViewById(R.id.notebookSortCriterion);
        sortSpinner.setAdapter(sortAdapter);

        reverseBox = (CheckBox) findViewById(R.id.reverse);
        // Indents the reverse box's text by the amount CompatUtils computes, and keeps the other
        // paddings as they are.
        reverseBox.setPadding(
                CompatUtils.getCheckBoxIndent(getApplicationContext(), reverseBox),
                reverseBox.getPaddingTop(),
                reverseBox.getPaddingRight(),
                reverseBox.getPaddingBottom());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sort_notes_preference_activity;
    }

    private void restorePreferences() {
        SharedPreferences pref =
                getSharedPreferences("sort_notes_preference", Context.MODE_PRIVATE);
        // Looks the stored label up by text. If it is not an array entry, getPosition does not
        // find it and returns -1.
        sortSpinner.setSelection(
                sortAdapter.getPosition(
                        PreferenceHelper.getScopedString(
                                pref, "preference_key", viewBy, "Alphabetical")));
        reverseBox.setChecked(
                PreferenceHelper.getScopedBoolean(
                        pref, "preference_reverse", viewBy, false));
    }

    private void savePreferences() {
        SharedPreferences pref =
                getSharedPreferences("sort_notes_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        // Stores the label text, not its position, so reordering the array does not change which
        // criterion is restored.
        PreferenceHelper.putScopedText(pref, ed, "preference_key", viewBy, (CharSequence) sortSpinner.getSelectedItem());
        PreferenceHelper.putScopedBoolean(pref, ed, "preference_reverse", viewBy, reverseBox.isChecked());
        ed.commit();
    }

    @Override
    protected void onPause() {
        // Writes the choice before the superclass pause, with a synchronous commit.
        savePreferences();
        super.onPause();
    }

    @Override
    protected void onResume() {
        setActionBarTitle("Sort Notes");
        // Restores before the superclass resume runs.
        restorePreferences();
        // Enables the Up arrow, which onOptionsItemSelected turns into Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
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
