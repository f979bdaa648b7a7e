/*
 * Builds the list of sync interval choices, each a ListItem of minutes and a label, in ascending
 * order. The two-argument constructor reads the pro flag from the default preferences and puts a
 * "None" item with value 0 first; the three-argument constructor takes the flag and adds no
 * "None". Without pro the only interval is one hour.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

/**
 * Adapter of interval options in minutes, with more options for pro users.
 */
public class SyncFrequencyAdapter extends ArrayAdapter<ListItem> {

    public SyncFrequencyAdapter(Context context, int textViewResourceId, boolean isPro) {
        super(context, textViewResourceId);
        addFrequencyOptions(isPro);
    }

    public SyncFrequencyAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isPro = sp.getInt("preference_pro", 0) != 0;
        add(new ListItem(0, "None"));
        addFrequencyOptions(isPro);
    }

    private void addFrequencyOptions(boolean isPro) {
        if (isPro) {
            add(new ListItem(1, "~1 min"));
            add(new ListItem(15, "15 min"));
            add(new ListItem(30, "30 min"));
            add(new ListItem(45, "45 min"));
        }
        add(new ListItem(60, "1 hr"));
        if (isPro) {
            add(new ListItem(90, "1.5 hrs"));
            add(new ListItem(120, "2 hrs"));
            add(new ListItem(180, "3 hrs"));
            add(new ListItem(240, "4 hrs"));

            // Day options are in minutes too: 60*24 = 1440 for one day, up to 43200 for 30 days.
            add(new ListItem(60*24, "1 day"));
            add(new ListItem(60*24*2, "2 days"));
            add(new ListItem(60*24*3, "3 days"));
            add(new ListItem(60*24*4, "4 days"));
            add(new ListItem(60*24*5, "5 days"));
            add(new ListItem(60*24*6, "6 days"));
            add(new ListItem(60*24*7, "7 days"));

            add(new ListItem(60*24*14, "14 days"));

            add(new ListItem(60*24*30, "30 days"));
        }
    }

    /**
     * Linear search by minutes; an unknown value selects position 0, which is "None" or the
     * shortest interval depending on the constructor used.
     */
    public int getPositionForValue(long value) {
        for (int i=0; i < getCount(); i++) {
            ListItem item = getItem(i);
            if (item.value == value) {
                return i;
            }
        }
        return 0;
    }
}
