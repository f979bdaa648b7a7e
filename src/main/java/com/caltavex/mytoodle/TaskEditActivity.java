/*
 * Hosts the task editing fragment full-screen and, from the launching intent, decides how to seed
 * it: a new subtask under a parent URI, an existing task to edit, a blank insert, a task prefilled
 * from shared text or an image, or a silent insert from an auto-send action. onCreate first checks
 * for an account of the app's type and skips seeding when recreated with the newTask flag saved.
 * Each path sets the fragment's task URI, subtask state and account spinner before building or
 * binding a task. The fragment then reports back through the Host callbacks, which mostly finish
 * the activity and request a sync through TaskListActivity.
 */
package com.caltavex.mytoodle;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.caltavex.mytoodle.adapter.AccountAdapter;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;

// Panel to edit a task.
public class TaskEditActivity extends BaseToolbarActivity implements TaskEditFragment.Host {

	/**
	 * When true, logs intent actions and extras; nothing shown here sets it.
	 */
	private static boolean debugLogging = false;
	private boolean taskDirty = true;
	/**
	 * Filter id from the launching intent, or 0 when the extra is absent; handed to the fragment
	 * through getCurrentFilter.
	 */
	private Long filter;
	/**
	 * Starts at -1, is set from the edited task's URI in loadEditTask, and is replaced by
	 * onTaskUpdated, which sets 0 when no task is reported.
	 */
	private long taskId = -1;
	/**
	 * Set only from the parent-uri extra; when present, onNewSubtask makes it the fragment's copy
	 * source.
	 */
	private Uri parentUri;
	private String viewBy;
	private SharedPreferences preferences;
	private Bundle savedState;
	/**
	 * Becomes true once a blank or shared form is bound, is saved across recreation so onCreate
	 * can skip reseeding, and is cleared on back.
	 */
	private boolean newTask = false;
	private TaskEditFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		// Every later step works through this reference, so the fragment with id fragment must be
		// found before any seeding.
		fragment = (TaskEditFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragment);
		fragment.setToolbarVisible(true);

		preferences = StatePreferences.getStatePreferences(this);

		// Useful extras
		viewBy = getIntent().getStringExtra("com.caltavex.mytoodle.viewby");
		// getLongExtra returns a primitive with default 0, so the boxed filter is never null here.
		filter = getIntent().getLongExtra("com.caltavex.mytoodle.filter", 0);
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType("com.caltavex.mytoodle");
		// With no account of the app's type, the user is sent to MainActivity and this activity
		// finishes before any seeding.
		if (accounts.length == 0) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		if (savedState != null) {
			newTask = savedState.getBoolean("newTask", false);
			// Only a recreated new form returns early and keeps the fragment as restored; a
			// recreated edit is loaded from the intent again.
			if (newTask)
				// recreated, no need to load parent etc
				return;
		}
		String extraParentUri = getIntent().getStringExtra("com.caltavex.mytoodle.parenturi");
		
		// A parent-uri extra wins over the intent action: the form becomes a new subtask, and the
		// home indicator below is set only on the other branch.
		if (extraParentUri != null) {
			setActionBarTitle("Add Task");
			parentUri = Uri.parse(extraParentUri);
			onNewSubtask();
		} else {
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();
			if (debugLogging)
				Log.d(TaskEditActivity.class.getSimpleName(), "action=" + action + ",type=" + type);
			if (Intent.ACTION_EDIT.equals(action)) {
				setActionBarTitle("Edit Task");
				// An AppRuntimeException while loading is shown as an error dialog whose OK button
				// finishes the activity.
				try {
					loadEditTask(intent);
				} catch (AppRuntimeException e) {
					new AlertDialog.Builder(this).setTitle("Error").setMessage("Failed to find task").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create().show();
				}
			} else if (Intent.ACTION_INSERT.equals(action)) {
				setActionBarTitle("Add Task");
				prepareInsert();
			} else if (Intent.ACTION_SEND.equals(action) && type != null) {
				setActionBarTitle("Add Task");
				prefillFromShare(intent, type);
			} else if ("com.google.android.gm.action.AUTO_SEND".equals(action)) {
				addTaskFromAutoSend(intent);
				finish();
			} else {
				// handle unrecognized action
				Log.e(TaskEditActivity.class.getSimpleName(), "Unknown action, exiting");
				finish();
			}
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.task_edit_activity;
	}

	/**
	 * Builds a default task, titles it with EXTRA_TEXT, gives it a random id and the first account
	 * name, and inserts it at TasksContract.contentUri; setPrefs is called before buildNewTask so
	 * the task is built with the default preferences.
	 */
	private void addTaskFromAutoSend(Intent intent) {
		if (debugLogging)
			logExtras(intent);

		fragment.setPrefs(PreferenceManager.getDefaultSharedPreferences(this));
		TaskWrapper task = fragment.buildNewTask();
		task.getTask().title = intent.getStringExtra(Intent.EXTRA_TEXT);
		task.getTask().id = RandomIds.nextRandomLong();
		task.setAccount(AccountAdapter.firstAccountName(this));
		getContentResolver().insert(TasksContract.contentUri, task.toContentValues());
	}

	/**
	 * For text/plain the text becomes the note, and a non-empty subject becomes the title, else
	 * the title field opens for editing; for image types the stream URI string becomes the note.
	 * Any other type gets no prefill but still binds a blank new task.
	 */
	private void prefillFromShare(Intent intent, String type) {
		if (debugLogging)
			logExtras(intent);

		fragment.setTaskUri((Uri)null);
		fragment.setSubtask(false);
		if ("text/plain".equals(type)) {
			fragment.setPendingNote(intent.getStringExtra(Intent.EXTRA_TEXT));
			String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			if (subject != null && subject.length() > 0)
				fragment.setPendingTitle(intent.getStringExtra(Intent.EXTRA_SUBJECT));
			else
				fragment.beginTitleEdit();
		} else if (type.startsWith("image/")) {
			Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			fragment.setPendingNote(imageUri == null ? null : imageUri.toString());
			fragment.beginTitleEdit();
		}
		TaskWrapper wrapper = fragment.buildNewTask();
		
		fragment.bindTask(wrapper);
		newTask = true;
		return;
	}

	private void prepareInsert() {
		// Starting blank
		fragment.setTaskUri((Uri)null);
		fragment.setSubtask(false);

		TaskWrapper task = fragment.buildNewTask();
		fragment.bindTask(task);
		if (debugLogging)
			Log.d(TaskEditActivity.class.getSimpleName(), "inserting:viewby=" + viewBy + ",filter=" + filter);
		newTask = true;
		fragment.beginTitleEdit();
	}

	/**
	 * The intent's data URI names the task; the account spinner is locked, parent fields are read,
	 * and taskId is the URI's trailing id, so a URI ending in /42 gives 42.
	 */
	private void loadEditTask(Intent intent) {
		Uri uri = intent.getData();
		fragment.setTaskUri(uri);
		fragment.getAccountSpinner().setEnabled(false);
		loadParentFields(uri);
		ActivityCompat.invalidateOptionsMenu(this);
		taskId = ContentUris.parseId(fragment.getTaskUri());
		fragment.setTaskUriAndBind(uri);
	}

	/**
	 * Reads the task row at the URI; a parent above 0 marks the fragment as a subtask of that
	 * parent, while a parent of 0 or an empty cursor leaves it as is.
	 */
	public void loadParentFields(Uri uri) {
		TaskWrapper task = new TaskWrapper();
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor.moveToNext()) {
			task.readFromCursor(cursor);
			long parent = task.getTask().parent;
			if (parent > 0) {
				fragment.setParentId(parent);
				fragment.setSubtask(true);
			}
		}
		cursor.close();
	}

	// Remember whether this is a new task across recreation
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("newTask", newTask);
	}

	@Override
	public void onTaskDeleted() {
		finish();
	}

	@Override
	public void onEditFinished() {
		finish();
		// finish only schedules the close, so the sync request after it still runs;
		// onTaskCancelled does the same.
		TaskListActivity.requestSync(this, false, true);
	}
	
	@Override
	public void onTaskCancelled() {
		finish();
		TaskListActivity.requestSync(this, false, true);
	}
	
	@Override
	public void onTaskRefreshNeeded() {
		TaskListActivity.requestSync(this, false, true);
	}
	
	@Override
	public String getViewByKey() {
		return viewBy;
	}

	@Override
	public Long getCurrentFilter() {
		return filter;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		// Clears newTask before leaving and reports RESULT_OK to the caller however the form was
		// left.
		newTask = false;
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onNewSubtask() {
		fragment.setTaskUri((Uri)null);
		if (parentUri != null)
			fragment.setCopySource(parentUri);
		fragment.setSubtask(true);
		TaskWrapper task = fragment.buildNewTask();
		fragment.bindTask(task);
		fragment.getAccountSpinner().setEnabled(true);
		ActivityCompat.invalidateOptionsMenu(this);
		getSupportFragmentManager().beginTransaction()
		  .show(fragment)
		  .commit();
		fragment.beginTitleEdit();
	}

	@Override
	public void onEditCleared() {
		if (fragment != null)
			finish();
	}

	@Override
	public void setEditing(boolean editing) {
		super.setSaveEnabled(editing);
	}

	@Override
	public boolean isTwoPaneSelected() {
		return this.selecting;
	}

	@Override
	public void showTitleBar(boolean on, String title) {
		// When on, switches to the done bar, wires cancel and done to the fragment and sets the
		// title; when off, both listeners are cleared.
		super.switchBars(on, true);
		if (on) {
			setClickListeners();
			doneBarTitle.setText(title);
		} else {
			cancelButton.setOnClickListener(null);
			doneButton.setOnClickListener(null);
		}
	}

	private void setClickListeners() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.onCancelEdit();
			}			
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.onDone();
			}			
		});
	}

	@Override
	public void onTaskUpdated(TaskWrapper task, boolean updated) {
		// taskDirty is only ever set to true; a null task resets taskId to 0.
		if (updated)
			taskDirty = true;
		if (task == null)
			taskId = 0;
		else
			taskId = task.getId();
	}

	/**
	 * Logs each extra as key, value and class name, or as key followed by null.
	 */
	private void logExtras(Intent intent) {
		for (String key: intent.getExtras().keySet()) {
			Object extra = intent.getExtras().get(key);
			if (extra != null)
				Log.d(TaskEditActivity.class.getSimpleName(), String.format("%s %s (%s)", key, extra.toString(), extra.getClass().getName()));
			else
				Log.d(TaskEditActivity.class.getSimpleName(), String.format("%s null", key));
		}
	}

}
