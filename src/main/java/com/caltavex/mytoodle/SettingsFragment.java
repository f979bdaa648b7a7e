/*
 * Top-level settings screen that loads the account preference XML and passes taps on seven nested
 * category entries to the host activity as the numbers 1 to 7. It also keeps the sync frequency
 * list in step with the system sync schedule. The host must implement OnSettingsCategoryListener;
 * onAttach checks this before onCreate registers the click listeners that use it. When the
 * frequency changes, the summary switches to the chosen entry's label, and every account of the
 * app's type gets a periodic sync at the new interval.
 */
package com.caltavex.mytoodle;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    public interface OnSettingsCategoryListener {
        public void onCategorySelected(int categoryNumber);
    }

    private ListPreference syncFrequencyPreference;
    private OnSettingsCategoryListener categoryListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, so onPreferenceClick can call categoryListener without a null or
        // cast check.
        if (!(activity instanceof OnSettingsCategoryListener)) {
            throw new IllegalStateException("Owner must implement Callback interface");
        }
        categoryListener = (OnSettingsCategoryListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.account_preferences);

        findPreference("nested_preference_data").setOnPreferenceClickListener(this);
        findPreference("nested_preference_display").setOnPreferenceClickListener(this);
        findPreference("nested_preference_fields_used").setOnPreferenceClickListener(this);
        findPreference("nested_preference_meta_information").setOnPreferenceClickListener(this);
        findPreference("nested_preference_new_task_defaults").setOnPreferenceClickListener(this);
        findPreference("nested_preference_notifications").setOnPreferenceClickListener(this);
        findPreference("nested_preference_share_template").setOnPreferenceClickListener(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        syncFrequencyPreference = (ListPreference)findPreference("preference_sync_frequency");
        // The summary shows the label of the stored value, falling back to "15" when nothing has
        // been saved yet.
        syncFrequencyPreference.setSummary(syncFrequencyPreference.getEntries()[
                syncFrequencyPreference.findIndexOfValue(
                        sharedPreferences.getString("preference_sync_frequency", String.valueOf(15)))]);
        syncFrequencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // List values are minute counts stored as strings, but addPeriodicSync takes
                // seconds, so "30" becomes 1800.
                long newFreqMinutes = Long.parseLong((String)newValue);
                syncFrequencyPreference.setSummary(syncFrequencyPreference.getEntries()[
                        syncFrequencyPreference.findIndexOfValue((String)newValue)]);
                AccountManager accountManager = AccountManager.get(getActivity());
                Account[] accounts = accountManager.getAccountsByType("com.caltavex.mytoodle");
                // Calling addPeriodicSync again with the same account, authority and extras
                // updates that account's existing period instead of adding a second one.
                for(Account a : accounts) {
                    ContentResolver.addPeriodicSync(a, "com.caltavex.mytoodle.provider", Bundle.EMPTY, newFreqMinutes*60);
                }
                // Returning true lets the preference store the new value.
                return true;
            }
        });
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each key maps to a fixed category number passed to the host; a key outside these seven
        // triggers no callback.
        if (preference.getKey().equals("nested_preference_data"))
            categoryListener.onCategorySelected(1);
        if (preference.getKey().equals("nested_preference_display"))
            categoryListener.onCategorySelected(2);
        if (preference.getKey().equals("nested_preference_fields_used"))
            categoryListener.onCategorySelected(3);
        if (preference.getKey().equals("nested_preference_meta_information"))
            categoryListener.onCategorySelected(4);
        if (preference.getKey().equals("nested_preference_new_task_defaults"))
            categoryListener.onCategorySelected(5);
        if (preference.getKey().equals("nested_preference_notifications"))
            categoryListener.onCategorySelected(6);
        if (preference.getKey().equals("nested_preference_share_template"))
            categoryListener.onCategorySelected(7);
        // Returning false reports the click as unhandled, so the framework's default handling for
        // the preference still runs.
        return false;
    }
}
