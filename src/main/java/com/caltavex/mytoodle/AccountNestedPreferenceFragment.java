/*
 * Builds one of seven nested account settings screens inside a PreferenceFragment, picked by the
 * integer that newInstance stores under NESTED_KEY and that onCreate reads back to load the
 * matching XML and wire its listeners. List preferences share one change listener. For the start
 * and due dates, that listener first routes the change through a confirmation dialog that disables
 * or restores the dependent time and alarm preferences, then it rewrites the summary. The
 * notifications screen ties the location checkbox to a Google Play Services check and a runtime
 * fine-location request. The answer to that request arrives in onRequestPermissionsResult and ends
 * in a broadcast to LocationNotificationReceiver. The data screen deletes provider tables and
 * zeroes per-account sync markers before finishing the activity, while buildTextTemplate and
 * defaultSubjectTemplate are static and need only a Context.
 */
package com.caltavex.mytoodle;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.caltavex.mytoodle.adapter.ContextSpinnerAdapter;
import com.caltavex.mytoodle.adapter.DueDateAdapter;
import com.caltavex.mytoodle.adapter.FolderSpinnerAdapter;
import com.caltavex.mytoodle.adapter.GoalSpinnerAdapter;
import com.caltavex.mytoodle.adapter.LocationAdapter;
import com.caltavex.mytoodle.adapter.PriorityAdapter;
import com.caltavex.mytoodle.adapter.RepeatAdapter;
import com.caltavex.mytoodle.adapter.StatusAdapter;
import com.caltavex.mytoodle.notification.LocationNotificationReceiver;
import com.caltavex.mytoodle.provider.ContextTable;
import com.caltavex.mytoodle.provider.FolderTable;
import com.caltavex.mytoodle.provider.GoalTable;
import com.caltavex.mytoodle.provider.LocationTable;
import com.caltavex.mytoodle.provider.NotebookTable;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.syncadapter.ToodledoSyncAdapter;
import com.caltavex.mytoodle.toodledo.model.Length;

import java.util.List;

public class AccountNestedPreferenceFragment extends PreferenceFragment {
    /**
     * Gates the template-length logging in the share-template listeners; while it is false, those
     * Log.d calls never run.
     */
    private boolean debug = false;
    /**
     * Set in onAttach and used by sendLocationProviderChanged to send its broadcast, so that
     * broadcast needs the fragment to be attached.
     */
    private Activity activity;
    /**
     * subjectPreference and textPreference are assigned only in addShareTemplatePreferences; their
     * anonymous listeners use these fields to write a default template back when an edit is
     * rejected.
     */
    private EditTextPreference subjectPreference;
    private EditTextPreference textPreference;
    /**
     * Assigned only when the notifications screen is built; onRequestPermissionsResult unchecks it
     * on denial, and that result only follows a request made from that screen.
     */
    private CheckBoxPreference locationPreference;
    /**
     * Kept as fields so the anonymous change listeners in addNotificationPreferences can update
     * the ringtone summary and the insistent option's enabled state.
     */
    private RingtonePreference alarmRingtonePreference;
    private CheckBoxPreference insistentPreference;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Subject used when the stored share subject is empty or the user clears it; it holds only the
     * title placeholder.
     */
    public static String defaultSubjectTemplate() {
        return "${Title}";
    }

    /**
     * Builds the default share body from the default SharedPreferences: the title line, then one
     * labelled placeholder line for each task field whose preference_fields_used_* flag is true,
     * then a Notes line. With only star and folder enabled, the result is "${Title}\n\nStar:
     * ${Star}\nFolder: ${Folder}\nNotes: ${Notes}". Each later line starts with its own newline
     * and the title ends with one, so a blank line always follows the title.
     */
    public static String buildTextTemplate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder value = new StringBuilder();
        value.append("${Title}").append("\n");
        if (prefs.getBoolean("preference_fields_used_star", false)) {
            value.append("\n");
            value.append("Star: ${Star}");
        }
        if (prefs.getBoolean("preference_fields_used_context", false)) {
            value.append("\n");
            value.append("Context: ${Context}");
        }
        if (prefs.getBoolean("preference_fields_used_folder", false)) {
            value.append("\n");
            value.append("Folder: ${Folder}");
        }
        if (prefs.getBoolean("preference_fields_used_goal", false)) {
            value.append("\n");
            value.append("Goal: ${Goal}");
        }
        // The location line also needs a GPS provider on the device, so on devices without one it
        // is left out even when its flag is set.
        if (isGpsSupported(context) &&
                prefs.getBoolean("preference_fields_used_location", false)) {
            value.append("\n");
            value.append("Location: ${Location}");
        }
        if (prefs.getBoolean("preference_fields_used_startdate", false)) {
            value.append("\n");
            value.append("Start Date: ${StartDate}");
        }
        if (prefs.getBoolean("preference_fields_used_duedate", false)) {
            value.append("\n");
            value.append("Due Date: ${DueDate}");
        }
        if (prefs.getBoolean("preference_fields_used_repeat", false)) {
            value.append("\n");
            value.append("Repeat: ${Repeat} ${RepeatFrom}");
        }
        if (prefs.getBoolean("preference_fields_used_priority", false)) {
            value.append("\n");
            value.append("Priority: ${Priority}");
        }
        if (prefs.getBoolean("preference_fields_used_status", false)) {
            value.append("\n");
            value.append("Status: ${Status}");
        }
        // Notes is appended unconditionally; it has no fields-used flag here.
        value.append("\n");
        value.append("Notes: ${Notes}");

        return value.toString();
    }

    /**
     * This is the only place shown that sets NESTED_KEY, and onCreate reads it through
     * getArguments().getInt, so a fragment created without these arguments fails there. The key
     * picks the screen: 1 data, 2 display, 3 fields used, 4 meta information, 5 new task defaults,
     * 6 notifications, 7 share template.
     */
    public static AccountNestedPreferenceFragment newInstance(int key) {
        AccountNestedPreferenceFragment fragment = new AccountNestedPreferenceFragment();
        Bundle args = new Bundle();
        args.putInt("NESTED_KEY", key);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives the answer to the fine-location request that requestLocationPermission issues with
     * request code 1. A grant triggers the provider-changed broadcast. A denial, or an empty
     * result array from an interrupted request, unchecks the location checkbox that its change
     * listener had already accepted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    sendLocationProviderChanged();

                } else {
                    locationPreference.setChecked(false);
                }
                break;
        }
    }

    /**
     * Check Google Play Services available.
     * Check ACCESS_FINE_LOCATION permission.
     * Resend location settings changed intent.
     */
    private boolean requestLocationPermission() {
        // Stays false on both Play Services error branches, so in those cases the location
        // checkbox change is rejected and the box stays unchecked.
        boolean result = false;

        int googlePlayServiceState = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getActivity());
        if (googlePlayServiceState == ConnectionResult.SUCCESS) {
            int fineLocationState = ContextCompat.checkSelfPermission(
                    getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION
            );
            // When permission is missing, the checkbox is still accepted now and the broadcast
            // waits for onRequestPermissionsResult; the runtime request itself is issued only on
            // API 23 and later.
            if (fineLocationState != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            } else {
                // Permission already granted
                sendLocationProviderChanged();
            }
            result = true;
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(googlePlayServiceState)) {

            // Lets Play Services show its own resolution dialog, reusing request code 1, while the
            // checkbox change is still rejected.
            GoogleApiAvailability.getInstance().showErrorDialogFragment(
                    getActivity(), googlePlayServiceState, 1);

        } else {
            Log.e("AccountNestedPref", "not user resolvable error!");
        }
        return result;
    }

    // Handle clearing of the default start or due date
    private void onListPreferenceChanged(ListPreference listPref, Object newValue) {
        // This runs inside onPreferenceChange, before the new value is stored, so getValue still
        // returns the old value. Reselecting the current entry therefore does nothing.
        if (!listPref.getValue().equals(newValue.toString())) {
            if (listPref.getKey().equals("preference_new_task_default_duedate")) {
                handleDueDateChange(newValue, listPref);
            } else if (listPref.getKey().equals("preference_new_task_default_startdate")) {
                handleStartDateChange(newValue, listPref);
            }
        }
    }

    /**
     * A new start date of "0", the None entry, asks before clearing the start time. Any other
     * value re-enables the start time, which an earlier clear or updateTimeDependentPreferences
     * may have disabled.
     */
    private void handleStartDateChange(Object newValue, ListPreference listPref) {
        TimePreference stime = (TimePreference) findPreference("preference_new_task_default_starttime");
        // sdate is the same preference as listPref, since this method is reached only for the
        // start-date key.
        ListPreference sdate = (ListPreference) findPreference("preference_new_task_default_startdate");

        // User is clearing start date if this is now None
        if (newValue.toString().equals("0")) {
            // Confirm
            confirmClearTime(sdate, stime, null, "Clear start time?", listPref);
        } else {
            stime.setEnabled(true);
        }
    }

    /**
     * Works like handleStartDateChange, but clearing the due date also disables the default alarm,
     * and a due date other than None re-enables both due time and alarm.
     */
    private void handleDueDateChange(Object newValue, ListPreference listPref) {
        TimePreference dtime = (TimePreference) findPreference("preference_new_task_default_duetime");
        ListPreference ddate = (ListPreference) findPreference("preference_new_task_default_duedate");
        ListPreference dalarm = (ListPreference) findPreference("preference_new_task_default_alarm");

        // User is clearing due date if this is now None
        if (newValue.toString().equals("0")) {
            // Confirm
            confirmClearTime(ddate, dtime, dalarm, "Clear due time and alarm?", listPref);
        } else {
            dtime.setEnabled(true);
            dalarm.setEnabled(true);
        }
    }

    /**
     * Shows a dialog whose Ok clears the dependent time, and the alarm when alarmPreference is not
     * null, and whose Cancel restores the date list. show returns at once, so the change listener
     * returns true first and "0" is stored; Cancel later overwrites it with the value captured
     * here.
     */
    private void confirmClearTime(final ListPreference listPref, final TimePreference timePref,
                                  final ListPreference alarmPreference, final String message,
                                  final ListPreference initialListPref) {
        // Captured while the change listener is still running, so this is the value from before
        // the change.
        final String initialListPrefValue = initialListPref.getValue();
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Confirm changes");
        alert.setMessage(message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                timePref.setEnabled(false);
                // Same values that updateTimeDependentPreferences writes when a date is None, so
                // both paths leave the time preference in the same state.
                timePref.setTime(99, 99);
                timePref.setSummary("None");
                if (alarmPreference != null) {
                    alarmPreference.setEnabled(false);
                    // The alarm is reset to "0" as well as disabled, so a stored alarm does not
                    // stay behind after the due date is cleared.
                    alarmPreference.setValue("0");
                    alarmPreference.setSummary("None");
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The summary index is the restored value parsed as an integer, so this relies on
                // each entry value matching its position; for example, a restored "2" shows
                // entries[2].
                listPref.setValue(initialListPrefValue);
                listPref.setSummary(listPref.getEntries()[Integer.parseInt(initialListPrefValue)]);
            }
        });

        alert.show();
    }

    // Set summary to selected entry
    private ListPreference initListPreference(String keyName, String defaultValue,
                                      SharedPreferences sp) {
        // Looks up the stored value among the XML-defined entry values. When nothing is stored,
        // the default is used only for this lookup and is not written back, and an unmatched value
        // leaves the XML summary in place.
        ListPreference listPref = (ListPreference) findPreference(keyName);
        int index = listPref.findIndexOfValue(
                sp.getString(keyName, String.valueOf(defaultValue)));
        if (index != -1) {
            listPref.setSummary(listPref.getEntries()[index]);
        }
        listPref.setOnPreferenceChangeListener(listPreferenceChangeListener);
        return listPref;
    }
    /**
     * Same as the String overload, but the default comes from a string resource, as the
     * meta-information fields use.
     */
    private ListPreference initListPreference(String keyName, int defaultValueId,
                                              SharedPreferences sp) {
        ListPreference listPref = (ListPreference) findPreference(keyName);
        int index = listPref.findIndexOfValue(
                sp.getString(keyName, getString(defaultValueId)));
        if (index != -1) {
            listPref.setSummary(listPref.getEntries()[index]);
        }
        listPref.setOnPreferenceChangeListener(listPreferenceChangeListener);
        return listPref;
    }

    /**
     * Shared by every list preference set up through the init helpers. onListPreferenceChanged
     * runs first and still sees the old value, because the preference stores newValue only after
     * this listener returns true.
     */
    private Preference.OnPreferenceChangeListener listPreferenceChangeListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference listPref = (ListPreference) preference;
                    onListPreferenceChanged(listPref, newValue);
                    // Set the summary to reflect the new value.
                    listPref.setSummary(
                            listPref.getEntries()[listPref.findIndexOfValue((String) newValue)]);
                    // Returning true lets the preference store newValue.
                    return true;
                }
            };

    /**
     * Treats a missing LocationManager or a null provider list as no GPS; otherwise the result is
     * true only when the gps provider is among all providers, whether enabled or not.
     */
    private static boolean isGpsSupported(Context context) {
        boolean result = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            List<String> locationProviders = locationManager.getAllProviders();
            result = (locationProviders != null && locationProviders.contains(
                    LocationManager.GPS_PROVIDER));
        }
        return result;
    }

    /**
     * Sends an explicit broadcast, addressed by class to LocationNotificationReceiver, with a
     * custom action; nothing is sent when the device has no GPS provider.
     */
    private void sendLocationProviderChanged() {
        if (isGpsSupported(getActivity())) {
            Intent providerChanged = new Intent(getActivity(),
                    LocationNotificationReceiver.class);
            providerChanged.setAction("com.caltavex.mytoodle.action.PROVIDER_CHANGED");
            activity.sendBroadcast(providerChanged);
        } else {
            Log.d("AccountNestedPref", "GPS Not Supported");
        }
    }

    /**
     * Replaces the preference's entries with the adapter's items, each item's name as the entry
     * and its id as the value, so stored values are ids. For example, items (0, "None") and (12,
     * "Work") give entries ["None", "Work"] and values ["0", "12"]. A stored "12" then shows
     * "Work", and with nothing stored the "0" default shows "None".
     */
    private ListPreference initListPreferenceWithAdapter(String keyName,
                                                         String defaultValue,
                                                         SharedPreferences sp,
                                                         ArrayAdapter<? extends ListItem> adapter) {
        ListPreference lp = (ListPreference) findPreference(keyName);
        // The entries are a snapshot of the adapter taken when the screen is built; items added
        // afterwards appear only when the screen is rebuilt.
        int count = adapter.getCount();
        CharSequence[] entries = new CharSequence[count];
        CharSequence[] entryValues = new CharSequence[count];

        for (int i = 0; i < count; i++) {
            ListItem item = adapter.getItem(i);
            entries[i] = item.name;
            entryValues[i] = String.valueOf(item.id);
        }
        lp.setEntries(entries);
        lp.setEntryValues(entryValues);
        int index = lp.findIndexOfValue(
                sp.getString(keyName, String.valueOf(defaultValue)));
        if (index != -1) {
            lp.setSummary(lp.getEntries()[index]);
        }
        lp.setOnPreferenceChangeListener(listPreferenceChangeListener);

        return lp;
    }

    /**
     * Mirrors the typed text into the summary, and returning true stores it.
     */
    private Preference.OnPreferenceChangeListener editTextChangeListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    EditTextPreference etp = (EditTextPreference) preference;
                    etp.setSummary((String) newValue);
                    return true;
                }
            };

    /**
     * The summary starts from the stored text, or from defaultValue when none is stored; the
     * default is not written to preferences.
     */
    private EditTextPreference initEditTextPreference(String key, String defaultValue,
                                                      SharedPreferences sp) {
        EditTextPreference etp = (EditTextPreference) findPreference(key);
        etp.setSummary(sp.getString(key, defaultValue));
        etp.setOnPreferenceChangeListener(editTextChangeListener);
        return etp;
    }

    /**
     * Adds only one screen per fragment, and a key outside 1 to 7 leaves the fragment empty. Key 3
     * loads its XML without any summaries or listeners set from code.
     */
    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        final int key = getArguments().getInt("NESTED_KEY");

        switch (key) {
            case 2:
                addDisplayPreferences();
                break;
            case 5:
                addNewTaskDefaultPreferences();
                break;
            case 4:
                addMetaInformationPreferences();
                break;
            case 6:
                addNotificationPreferences();
                break;
            case 1:
                addDataPreferences();
                break;
            case 7:
                addShareTemplatePreferences();
                break;
            case 3:
                addPreferencesFromResource(R.xml.account_preferences_fields_used);
                break;
        }
    }

    /**
     * Wires the three destructive actions of the data screen; each one runs as soon as it is
     * clicked, with no confirmation step here.
     */
    private void addDataPreferences() {
        addPreferencesFromResource(R.xml.account_preferences_data);
        findPreference("preference_data_delete_resync").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        deleteLocalData();
                        return true;
                    }
                });

        findPreference("preference_data_delete_signout").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        deleteDataAndSignOut();
                        return true;
                    }
                });
        findPreference("preference_sync_and_overwrite_website").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        syncAndOverwriteWebsite();
                        return true;
                    }
                });
    }

    /**
     * Deletes the local data but keeps the account, then closes the settings activity.
     */
    private void deleteLocalData() {
        clearLocalData();
        getActivity().finish();
    }

    /**
     * removeAccount with no callback or handler returns immediately while removal continues in the
     * background, so the activity finishes without waiting for it.
     */
    private void deleteDataAndSignOut() {
        clearLocalData();
        AccountManager am = AccountManager.get(getActivity());
        Account accounts[] = am.getAccountsByType("com.caltavex.mytoodle");
        for (Account account : accounts) {
            am.removeAccount(account, null, null);
        }
        getActivity().finish();
    }

    /**
     * Sends an update with empty ContentValues and no selection to the tasks URI, then finishes
     * the activity and asks TaskListActivity for a sync. getActivity still returns the activity
     * after finish, because finish only schedules its destruction.
     */
    private void syncAndOverwriteWebsite() {
        getActivity().getContentResolver().update(
                TasksContract.contentUri,
                new ContentValues(),
                null,
                null);

        getActivity().finish();
        TaskListActivity.requestSync(getActivity(), true, true);
    }

    /**
     * Deletes every row of the task, notebook, folder, context, goal and location tables through
     * URIs passed through ToodledoSyncAdapter.addSyncAdapterParam. It then sets each account's
     * lastedit and lastdelete markers, and the last_synced state value, to zero.
     */
    private void clearLocalData() {
        // Delete data
        getActivity().getContentResolver().delete(ToodledoSyncAdapter.addSyncAdapterParam(TasksContract.contentUri),
                null, null);

        getActivity().getContentResolver().delete(ToodledoSyncAdapter.addSyncAdapterParam(NotebookTable.contentUri),
                null, null);

        getActivity().getContentResolver().delete(ToodledoSyncAdapter.addSyncAdapterParam(FolderTable.contentUri),
                null, null);

        getActivity().getContentResolver().delete(ToodledoSyncAdapter.addSyncAdapterParam(ContextTable.contentUri),
                null, null);

        getActivity().getContentResolver().delete(ToodledoSyncAdapter.addSyncAdapterParam(GoalTable.contentUri),
                null, null);

        getActivity().getContentResolver().delete(ToodledoSyncAdapter.addSyncAdapterParam(
                LocationTable.contentUri),
                null, null);

        // Reset last sync info for accounts
        AccountManager accountManager = AccountManager.get(getActivity());
        // Only accounts of this app's type are touched; with none, the loop is skipped but
        // last_synced is still reset below.
        Account[] accounts = accountManager.getAccountsByType("com.caltavex.mytoodle");
        for (Account account : accounts) {
            accountManager.setUserData(account,
                    "lastedit_task", "0");
            accountManager.setUserData(account,
                    "lastedit_folder", "0");
            accountManager.setUserData(account,
                    "lastedit_context", "0");
            accountManager.setUserData(account,
                    "lastedit_goal", "0");
            accountManager.setUserData(account,
                    "lastedit_location", "0");
            accountManager.setUserData(account,
                    "lastdelete_task", "0");
            accountManager.setUserData(account,
                    "lastedit_notebook", "0");
            accountManager.setUserData(account,
                    "lastdelete_notebook", "0");
        }
        SharedPreferences prefs = StatePreferences.getStatePreferences(getActivity());
        SharedPreferences.Editor prefEditor = prefs.edit();
        // commit writes synchronously, so the reset is saved before the caller finishes the
        // activity.
        prefEditor.putLong("last_synced", 0);
        prefEditor.commit();
    }

    /**
     * Sets up the notifications screen: the location checkbox, the alarm checkbox with its
     * dependent insistent option, and a ringtone summary that shows the chosen sound's title.
     */
    private void addNotificationPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        addPreferencesFromResource(R.xml.account_preferences_notifications);
        locationPreference = (CheckBoxPreference)
                findPreference("preference_notification_location");
        // Only switching the checkbox on goes through the permission path, whose return value
        // decides whether the change is kept; switching it off is always accepted.
        locationPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean result = true;
                        if ((Boolean) newValue) {
                            result = requestLocationPermission();
                        }
                        return result;
                    }
                }
        );

        CheckBoxPreference alarmPreference = (CheckBoxPreference)
                findPreference("preference_notification_alarm");
        alarmRingtonePreference = (RingtonePreference)
                findPreference("preference_notification_alarm_ringtone");
        insistentPreference = (CheckBoxPreference)
                findPreference("preference_notification_alarm_ringtone_insistent");
        // The insistent option is usable only while the alarm checkbox is on.
        alarmPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((Boolean) newValue) {
                            insistentPreference.setEnabled(true);
                        } else {
                            insistentPreference.setEnabled(false);
                        }
                        return true;
                    }
                });
        // The listener fires only on changes, so the initial enabled state is set here from the
        // stored checkbox value.
        if (alarmPreference.isChecked()) {
            insistentPreference.setEnabled(true);
        } else {
            insistentPreference.setEnabled(false);
        }
        // RingtoneManager.getRingtone returns null when the URI cannot be resolved; the summary
        // then keeps its previous text, while the new value is still stored.
        alarmRingtonePreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String stringValue = (String) newValue;
                        Ringtone ringtone =
                                RingtoneManager.getRingtone(getActivity(),
                                        Uri.parse(stringValue));
                        if (ringtone != null) {
                            alarmRingtonePreference.setSummary(ringtone.getTitle(getActivity()));
                        }
                        return true;
                    }
                });

        // Gives the initial summary from the stored ringtone URI, since the listener handles only
        // later changes.
        Ringtone ringtone =
                RingtoneManager.getRingtone(getActivity(),
                        Uri.parse(
                                prefs.getString(
                                        "preference_notification_alarm_ringtone",
                                        "")));
        if (ringtone != null) {
            alarmRingtonePreference.setSummary(ringtone.getTitle(getActivity()));
        }
    }

    /**
     * The defaults 18, 64 and 14 only pick which entry's summary to show when nothing is stored;
     * the choices themselves come from the XML entries.
     */
    private void addDisplayPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        addPreferencesFromResource(R.xml.account_preferences_display);
        initListPreference(
                "preference_display_title_size",
                String.valueOf(18),
                prefs);
        initListPreference(
                "preference_display_row_minimum_height",
                String.valueOf(64),
                prefs);
        initListPreference(
                "preference_display_meta_information_size",
                String.valueOf(14),
                prefs);
    }

    /**
     * Fills empty subject and body templates with defaults and refuses to store an empty template.
     */
    private void addShareTemplatePreferences() {
        addPreferencesFromResource(R.xml.account_preferences_share_template);


        subjectPreference = (EditTextPreference) findPreference(
                "preference_share_template_subject");

        // setText stores the default, so on first visit the default is persisted, not only shown.
        if (subjectPreference.getText() == null || subjectPreference.getText().length() == 0) {
            subjectPreference.setText(defaultSubjectTemplate());
        }
        subjectPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean result = true;
                        String subjectTemplate = (String) newValue;
                        if (debug) {
                            Log.d("AccountNestedPref",
                                    "subject length " + subjectTemplate.length());
                        }
                        // An empty edit is rejected by returning false, and the default is written
                        // in its place, so this listener never leaves the stored subject empty.
                        if (subjectTemplate.length() == 0) {
                            result = false;
                            subjectPreference.setText(defaultSubjectTemplate());
                        }
                        return result;

                    }
                }
        );

        textPreference = (EditTextPreference) findPreference(
                "preference_share_template_text");

        // The body default reflects the fields-used flags as they are now; later changes to those
        // flags do not rewrite a stored body.
        if (textPreference.getText() == null || textPreference.getText().length() == 0) {
            textPreference.setText(buildTextTemplate(getActivity()));
        }
        textPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean result = true;
                        String textTemplate = (String) newValue;
                        if (debug) {
                            Log.d("AccountNestedPref",
                                    "text length " + textTemplate.length());
                        }
                        // Clearing the body rebuilds it from the current fields-used flags instead
                        // of storing an empty string.
                        if (textTemplate.length() == 0) {
                            result = false;
                            textPreference.setText(buildTextTemplate(getActivity()));
                        }
                        return result;

                    }
                }
        );
    }

    /**
     * Each of the three meta fields gets its summary from the stored value or from its
     * string-resource default.
     */
    private void addMetaInformationPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        addPreferencesFromResource(R.xml.account_preferences_meta_information);
        initListPreference("preference_meta_field_1",
                R.string.preference_meta_field_1_default,
                prefs);
        initListPreference("preference_meta_field_2",
                R.string.preference_meta_field_2_default,
                prefs);
        initListPreference("preference_meta_field_3",
                R.string.preference_meta_field_3_default,
                prefs);
    }

    /**
     * Fills the new-task defaults screen. Each list takes its entries from an adapter with "0" as
     * the default value, the tag and length get summaries, and the time-dependent preferences are
     * then synced to the date values.
     */
    private void addNewTaskDefaultPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        addPreferencesFromResource(R.xml.account_preferences_new_task_defaults);
        initListPreferenceWithAdapter("preference_new_task_default_folder",
                String.valueOf(0),
                prefs,
                new FolderSpinnerAdapter(
                        getActivity(), 0, FolderSpinnerAdapter.showNoFolder,
                        null));
        initListPreferenceWithAdapter("preference_new_task_default_context",
                String.valueOf(0),
                prefs,
                new ContextSpinnerAdapter(
                        getActivity(), 0, ContextSpinnerAdapter.showNone,
                        null));
        initListPreferenceWithAdapter("preference_new_task_default_goal",
                String.valueOf(0),
                prefs,
                new GoalSpinnerAdapter(
                        getActivity(), 0, GoalSpinnerAdapter.showNoGoal,
                        null));
        initListPreferenceWithAdapter("preference_new_task_default_startdate",
                String.valueOf(0),
                prefs,
                new DueDateAdapter(
                        getActivity(), 0));
        initListPreferenceWithAdapter("preference_new_task_default_duedate",
                String.valueOf(0),
                prefs,
                new DueDateAdapter(
                        getActivity(), 0));
        initListPreferenceWithAdapter("preference_new_task_default_repeat",
                String.valueOf(0),
                prefs,
                new RepeatAdapter(
                        getActivity(), 0, RepeatAdapter.NO_REPEAT_FIRST_FLAG));
        initListPreferenceWithAdapter("preference_new_task_default_priority",
                String.valueOf(0),
                prefs,
                new PriorityAdapter(
                        getActivity(), 0, 0));
        initEditTextPreference("preference_new_task_default_tag",
                "",
                prefs);
        initListPreferenceWithAdapter("preference_new_task_default_status",
                String.valueOf(0),
                prefs,
                new StatusAdapter(
                        getActivity(), 0, 0));
        // The alarm list is filled from SyncFrequencyAdapter, so stored alarm values are that
        // adapter's item ids.
        initListPreferenceWithAdapter("preference_new_task_default_alarm",
                String.valueOf(0),
                prefs,
                new SyncFrequencyAdapter(
                        getActivity(), 0));

        // Without GPS, the location list is not rebuilt and gets no change listener, so it keeps
        // whatever the XML defines.
        if (isGpsSupported(getActivity())) {
            initListPreferenceWithAdapter("preference_new_task_default_location",
                    String.valueOf(0),
                    prefs,
                    new LocationAdapter(
                            getActivity(), 0, LocationAdapter.NO_LOCATION_FIRST_FLAG,
                            null));
        }

        EditTextPreference lengthPreference = (EditTextPreference) findPreference(
                "preference_new_task_default_length");
        // The summary shows the stored length passed through Length.normalize, here and on each
        // change, while the stored value stays exactly what the user typed; "none" is passed when
        // nothing is stored.
        lengthPreference.setSummary(
                Length.normalize(
                        prefs.getString(
                                "preference_new_task_default_length",
                                "none")));
        lengthPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        preference.setSummary(Length.normalize(String.valueOf(newValue)));
                        return true;
                    }
                }
        );

        // Must run after the start- and due-date lists are set up, because it reads their values
        // to decide which dependent preferences to disable.
        updateTimeDependentPreferences();
    }

    /**
     * Applies at screen creation the same rule the confirmation dialog applies on change. A None
     * date disables its time, and for the due date the alarm is also disabled and reset to "0".
     */
    private void updateTimeDependentPreferences() {
        TimePreference dtime = (TimePreference) findPreference(
                "preference_new_task_default_duetime");
        ListPreference ddate = (ListPreference) findPreference(
                "preference_new_task_default_duedate");
        TimePreference stime = (TimePreference) findPreference(
                "preference_new_task_default_starttime");
        ListPreference sdate = (ListPreference) findPreference(
                "preference_new_task_default_startdate");
        ListPreference dalarm = (ListPreference) findPreference(
                "preference_new_task_default_alarm");

        // Without a due date, due time and alarm are disabled
        if (ddate.getValue().equals("0")) {
            dtime.setEnabled(false);
            dtime.setTime(99, 99);
            dtime.setSummary("None");
            dalarm.setEnabled(false);
            dalarm.setSummary("None");
            dalarm.setValue("0");
        }
        if (sdate.getValue().equals("0")) {
            stime.setEnabled(false);
            stime.setSummary("None");
            stime.setTime(99, 99);
        }
    }
}
