/*
 * Runs a two-way sync between the local task and notebook content provider and a remote task
 * server, driven by the Android sync framework. onPerformSync gets an auth token and calls
 * syncAccount, trying once more with a fresh token if the server rejects it; other failures become
 * user notifications and SyncResult counters. syncAccount reads the account settings first, then
 * syncs folders, contexts, goals, locations, tasks, notebooks, saved searches and collaborators,
 * and finally pushes sharing and reassignment changes. Per-kind server timestamps ("lastedit_*",
 * "lastdelete_*") are kept as account user data, so each run fetches only what changed since the
 * stored marker. Local dirty flags (localadded, localupdated, localdeleted) choose what gets
 * uploaded, in batches of 50.
 */
package com.caltavex.mytoodle.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.caltavex.mytoodle.StatePreferences;
import com.caltavex.mytoodle.broadcast.ProviderChangedBroadcaster;
import com.caltavex.mytoodle.notification.NotificationHelper;
import com.caltavex.mytoodle.provider.CollaboratorsContract;
import com.caltavex.mytoodle.provider.NotebookTable;
import com.caltavex.mytoodle.provider.NotebookWrapper;
import com.caltavex.mytoodle.provider.SavedSearchTable;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.HttpTransport;
import com.caltavex.mytoodle.toodledo.ToodledoAuthException;
import com.caltavex.mytoodle.toodledo.ToodledoClient;
import com.caltavex.mytoodle.toodledo.ToodledoException;
import com.caltavex.mytoodle.toodledo.ToodledoServerException;
import com.caltavex.mytoodle.toodledo.model.AccountGetRequest;
import com.caltavex.mytoodle.toodledo.model.AccountGetResponse;
import com.caltavex.mytoodle.toodledo.model.Collaborator;
import com.caltavex.mytoodle.toodledo.model.CollaboratorsGetRequest;
import com.caltavex.mytoodle.toodledo.model.CollaboratorsGetResponse;
import com.caltavex.mytoodle.toodledo.model.IdOrError;
import com.caltavex.mytoodle.toodledo.model.Notebook;
import com.caltavex.mytoodle.toodledo.model.NotebooksAddRequest;
import com.caltavex.mytoodle.toodledo.model.NotebooksAddResponse;
import com.caltavex.mytoodle.toodledo.model.NotebooksDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.NotebooksDeletedRequest;
import com.caltavex.mytoodle.toodledo.model.NotebooksEditRequest;
import com.caltavex.mytoodle.toodledo.model.NotebooksEditResponse;
import com.caltavex.mytoodle.toodledo.model.NotebooksGetRequest;
import com.caltavex.mytoodle.toodledo.model.NotebooksGetResponse;
import com.caltavex.mytoodle.toodledo.model.ReassignRequest;
import com.caltavex.mytoodle.toodledo.model.RemoveMeRequest;
import com.caltavex.mytoodle.toodledo.model.SavedSearch;
import com.caltavex.mytoodle.toodledo.model.SavedSearchesGetRequest;
import com.caltavex.mytoodle.toodledo.model.SavedSearchesGetResponse;
import com.caltavex.mytoodle.toodledo.model.ShareRequest;
import com.caltavex.mytoodle.toodledo.model.Task;
import com.caltavex.mytoodle.toodledo.model.TasksAddRequest;
import com.caltavex.mytoodle.toodledo.model.TasksAddResponse;
import com.caltavex.mytoodle.toodledo.model.TasksDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.TasksDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.TasksDeletedRequest;
import com.caltavex.mytoodle.toodledo.model.TasksEditRequest;
import com.caltavex.mytoodle.toodledo.model.TasksEditResponse;
import com.caltavex.mytoodle.toodledo.model.TasksGetRequest;
import com.caltavex.mytoodle.toodledo.model.TasksGetResponse;
import com.caltavex.mytoodle.toodledo.model.ToodledoError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ToodledoSyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Used for preferences, notifications and the update check across the whole run.
	 */
	private Context context;

	private final static String TAG = "SyncAdapter";

	/**
	 * Holds the auth token and the per-account sync markers, which are stored as user data on the
	 * account.
	 */
	private final AccountManager accountManager;

	/** Set when this sync posts a notification, so that its end does not cancel it. */
	private boolean notified;

	public ToodledoSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this.context = context;
		accountManager = AccountManager.get(context);
	}

	public static Uri addSyncAdapterParam(Uri uri) {
		return uri.buildUpon()
				.appendQueryParameter(
						"caller_is_syncadapter", "true").build();
	}

	public static Uri syncAdapterUriForId(Uri uri, long id) {
		return addSyncAdapterParam(ContentUris.withAppendedId(uri, id));
	}

	/**
	 * Adds reassign_only=true and keeps the rest of the URI as it is.
	 */
	public static Uri reassignOnlyUri(Uri uri) {
		return uri.buildUpon().appendQueryParameter("reassign_only", "true").build();
	}

	/**
	 * Adds share_only=true and keeps the rest of the URI as it is.
	 */
	public static Uri shareOnlyUri(Uri uri) {
		return uri.buildUpon().appendQueryParameter("share_only", "true").build();
	}

	/**
	 * Copies the server's account settings into the default shared preferences under preference_*
	 * keys, so the settings screens show the server's values after every sync. Numeric settings
	 * other than preference_pro are stored as strings.
	 */
	private void saveAccountPreferences(AccountGetResponse info) {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("preference_userid", info.userid);

		editor.putInt("preference_pro", info.pro);
		editor.putString("preference_hotlist_priority_at_least",
				String.valueOf(info.hotlistpriority));
		editor.putString("preference_hotlist_due_within",
				String.valueOf(info.hotlistduedate));

		// A star or status value of exactly 1 becomes true, and any other value becomes false.
		editor.putBoolean("preference_hotlist_star",
				info.hotliststar.intValue() == 1);
		editor.putBoolean("preference_hotlist_next_action",
				info.hotliststatus.intValue() == 1);

		editor.putString("preference_hide_future_tasks",
				String.valueOf(info.hidemonths));
		editor.putString("preference_date_format",
				String.valueOf(info.dateformat));

		// apply() writes in the background, so callers do not wait on disk.
		editor.apply();

	}

	/**
	 * Key in the state preferences (kept apart from the user settings) that arms or disarms the
	 * connectivity notification.
	 */
	private static final String __NOTIFY_ON_NEXT_CONECTION_ERROR = "notify_on_next_connection_error";

	/**
	 * Defaults to true, so the first connection error on a fresh install always notifies.
	 */
	public static boolean isNotifyOnNextConnectionError(Context context) {
		return StatePreferences.getStatePreferences(context).getBoolean(
				__NOTIFY_ON_NEXT_CONECTION_ERROR, true);
	}

	public static void setNotifyOnNextConnectionError(Context context,
			boolean state) {
		SharedPreferences.Editor editor = StatePreferences
				.getStatePreferences(context).edit();
		editor.putBoolean(__NOTIFY_ON_NEXT_CONECTION_ERROR, state);
		editor.apply();
	}

	/*
	 * @see android.content.AbstractThreadedSyncAdapter#onPerformSync(android
	 * .accounts.Account, android.os.Bundle, java.lang.String,
	 * android.content.ContentProviderClient,
	 * android.content.SyncResult)
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient client, SyncResult syncResult) {

		// Read once before the sync starts; the end of the method compares it with the outcome to
		// decide whether to disarm the flag.
		boolean notifyOnNetError = isNotifyOnNextConnectionError(context);
		boolean hadNetError = false;
		// The adapter instance can serve many runs, so the flag is reset here and a notification
		// from an earlier run does not stop this run's cleanup.
		notified = false;

		// One client is shared by every request made in this run.
		ToodledoClient toodledoClient = new ToodledoClient(new HttpTransport(),
				164);

		// Allows at most two passes. A second pass happens only after the server rejected the
		// token and it was invalidated, so blockingGetAuthToken must then supply a new one. Any
		// other result ends the loop with break.
		int attempts = 0;
		while (attempts < 2) {
			try {
				// Passing true asks the account manager to notify the user when the authenticator
				// needs their input.
				final String authToken = accountManager.blockingGetAuthToken(
						account, "com.caltavex.mytoodle", true);
				try {
					syncAccount(account, syncResult, toodledoClient, client,
							authToken);
					// A complete syncAccount run is the only way out of the loop without an error.
					break;

				} catch (ToodledoAuthException ee) {
					Log.i(TAG, "access token invalid, invalidating and trying again");
					// Removes the cached token so the next blockingGetAuthToken call cannot return
					// the same rejected value.
					accountManager.invalidateAuthToken(
							"com.caltavex.mytoodle", authToken);
					// Report the failure if the second attempt failed too:
					if (attempts == 1) {
						// Reached only on the second rejection; attempts then becomes 2 and the
						// loop ends.
						getContext().sendBroadcast(
								new Intent("com.caltavex.mytoodle.SYNC_FAILED"));
					}
					attempts++;
				} catch (ToodledoServerException ee) {
					// Server errors get the same handling as auth errors: invalidate the token,
					// retry once, and broadcast SYNC_FAILED if the retry fails too.
					Log.i(TAG, "no access token, invalidating and trying again");
					accountManager.invalidateAuthToken(
							"com.caltavex.mytoodle", authToken);
					// Report the failure if the second attempt failed too:
					if (attempts == 1) {
						getContext().sendBroadcast(
								new Intent("com.caltavex.mytoodle.SYNC_FAILED"));
					}
					attempts++;
				}
			} catch (final AuthenticatorException e) {
				Log.e(TAG, "AuthenticatorException", e);
				notifySyncFailedRetry("Sync failed: ", "auth");

				// numParseExceptions is a hard error for the sync framework, so it does not
				// schedule a quick retry.
				syncResult.stats.numParseExceptions++;
				break;
			} catch (final IOException e) {
				Log.e(TAG, "IOException", e);

				// This is the only branch that sets hadNetError. It therefore decides whether the
				// notification flag is disarmed at the end of the run.
				hadNetError = true;
				if (notifyOnNetError) {
					notifySyncFailedRetry("Sync failed: ", "connectivity");
				}

				// numIoExceptions is a soft error, and the sync framework retries it later with
				// backoff.
				syncResult.stats.numIoExceptions++;
				break;
			} catch (final OperationCanceledException e) {
				notifySyncFailedRetry("Sync failed: ", "canceled");

				Log.e(TAG, "OperationCanceledException", e);
				break;
			} catch (final RemoteException e) {
				notifySyncFailedRetry("Sync failed: ", "remote");

				Log.e(TAG, "RemoteException", e);
				break;

			} catch (final ToodledoException e) {
				// ToodledoException carries a structured error; its code and description go into
				// the log and into the notification text.
				Log.e(TAG, "ToodledoException:errorCode=" + e.getError().errorCode + ",errorDesc=" + e.getError().errorDesc, e);
				// Uses the variant without "will try later" and shows the server's own
				// description, e.g. "Sync failed:  [Toodledo-2] - <errorDesc>".
				notifySyncFailed("Sync failed: ", "Toodledo-"
						+ e.getError().errorCode, e.getError().errorDesc);

				break;

			} catch (final Exception e) {
				// Catches everything else from the sync, including runtime exceptions from cursor
				// or parsing code, so the sync thread never sees them.
				Log.e(TAG, "Exception", e);
				notifySyncFailedRetry("Sync failed: ", "general");

				syncResult.stats.numParseExceptions++;
				break;
			}

		}// while

		// Any run without a network error clears an earlier notification (one this run posted
		// stays) and re-arms notification. The first network error notifies and then disarms it,
		// so later network errors stay silent until a run completes without one.
		if (!hadNetError) {

			// Keeps a notification this run posted and clears any stale one from an earlier run.
			if (!notified)
				NotificationHelper.cancelNotification(context);
			// Re-arms the flag, so the next connection error notifies again.
			setNotifyOnNextConnectionError(context, true);

		} else if (notifyOnNetError) {

			// Do not spam the user if they are experiencing repeated
			// failures:
			setNotifyOnNextConnectionError(context, false);

		}

		// Timestamp this sync attempt:
		SharedPreferences.Editor editor = StatePreferences
				.getStatePreferences(context).edit();
		// Written after every run, failed or not, so last_synced records when sync was last
		// attempted.
		editor.putLong("last_synced", Calendar.getInstance()
				.getTimeInMillis());
		// commit() writes synchronously, so the timestamp is on disk before onPerformSync returns.
		editor.commit();

	}

	/**
	 * Sets notified so that the end of onPerformSync does not cancel the notification it is about
	 * to post.
	 */
	private void notifySyncFailedRetry(String header, String cause) {
		notified = true;
		NotificationHelper.showNotification(context, "Toodledo Sync", header
				+ " [" + cause + "] - will try later.");
	}

	/**
	 * Same as notifySyncFailedRetry but ends with the given message, e.g. "h [c] - msg".
	 */
	private void notifySyncFailed(String header, String cause, String msg) {
		notified = true;
		NotificationHelper.showNotification(context, "Toodledo Sync", header
				+ " [" + cause + "] - " + msg);
	}

	/**
	 * Synchronize the account with the Toodledo server.
	 * 
	 * @param account
	 *            The account to be synced
	 * @param syncResult
	 *            The sync result object to update.
	 * @throws RemoteException
	 * @throws ToodledoAuthException
	 * @throws ToodledoServerException
	 * @throws ToodledoException
	 * @throws IOException
	 */

	private void syncAccount(Account account, SyncResult syncResult,
			ToodledoClient toodledoClient, ContentProviderClient client,
			String authToken) throws RemoteException, ToodledoException, IOException {
		// Account info comes first because its lastedit_* and lastdelete_* timestamps decide which
		// later fetches run.
		AccountGetRequest ag = new AccountGetRequest();
		ag.access_token = authToken;
		AccountGetResponse info = toodledoClient.getAccount(ag);
		saveAccountPreferences(info);

		boolean modified = false;
		Long lastEdit;

		// handle folders:
		FolderSyncer folderSyncer = new FolderSyncer(account,
				ag.access_token, client, syncResult, toodledoClient);
		// Gives 0 when no marker is stored, so on the first sync any positive server timestamp
		// selects sync(true). Example: stored 1000 and server 1200 give sync(true), and 1200
		// becomes the new marker; stored 1200 and server 1200 give sync(false).
		lastEdit = getLastSyncTime(account, "lastedit_folder");
		if (info.lastedit_folder > lastEdit) {
			folderSyncer.sync(true);
			// The marker is saved only after sync(true) returns, so if the sync throws, the next
			// run tries again from the old marker.
			setLastSyncTime(account, "lastedit_folder", info.lastedit_folder);
			modified = true;
		} else {
			folderSyncer.sync(false);
		}

		// handle contexts:
		ContextSyncer contextSyncer = new ContextSyncer(account,
				ag.access_token, client, syncResult, toodledoClient);
		// Contexts follow the same compare, sync and store pattern under their own key.
		lastEdit = getLastSyncTime(account, "lastedit_context");
		if (info.lastedit_context > lastEdit) {
			contextSyncer.sync(true);
			setLastSyncTime(account, "lastedit_context", info.lastedit_context);
			modified = true;
		} else {
			contextSyncer.sync(false);
		}

		// handle goals:
		GoalSyncer goalSyncer = new GoalSyncer(account,
				ag.access_token, client, syncResult, toodledoClient);
		// Goals follow the same pattern under lastedit_goal.
		lastEdit = getLastSyncTime(account, "lastedit_goal");
		if (info.lastedit_goal > lastEdit) {
			goalSyncer.sync(true);
			setLastSyncTime(account, "lastedit_goal", info.lastedit_goal);
			modified = true;
		} else {
			goalSyncer.sync(false);
		}

		// handle locations:
		LocationSyncer locationSyncer = new LocationSyncer(account,
				ag.access_token, client, syncResult, toodledoClient);
		// Locations follow the same pattern under lastedit_location.
		lastEdit = getLastSyncTime(account, "lastedit_location");
		if (info.lastedit_location > lastEdit) {
			locationSyncer.sync(true);
			setLastSyncTime(account, "lastedit_location",
					info.lastedit_location);
			modified = true;
		} else {
			locationSyncer.sync(false);
		}

		// Runs after the four list syncers, so the folder, context, goal and location lists are
		// already refreshed when tasks are pushed and fetched.
		if (syncTasks(account, info, ag.access_token, client, syncResult,
				toodledoClient))
			modified = true;

		if (syncNotebooks(account, info, ag.access_token, client, syncResult,
				toodledoClient))
			modified = true;

		// syncSavedSearches and syncCollaborators both always return true, so once they run,
		// modified is true and the broadcast below is always sent.
		if (syncSavedSearches(account, ag.access_token, client, syncResult,
				toodledoClient))
			modified = true;

		if (syncCollaborators(account, ag.access_token, client, syncResult,
				toodledoClient))
			modified = true;

		// The boolean results of the sharing and reassignment pushes are not used; they never
		// change modified.
		sendSharing(account, ag.access_token, client, syncResult,
				toodledoClient);

		sendReassignments(account, ag.access_token, client, syncResult,
				toodledoClient);

		if (modified)
			ProviderChangedBroadcaster.sendProviderChanged(getContext());

		// Reached only when every step above completed, because any exception skips the rest of
		// this method.
		new UpdateChecker().checkUpdates(context);
	}

	private boolean syncTasks(Account account, AccountGetResponse info,
			String authToken, ContentProviderClient client,
			SyncResult syncResult, ToodledoClient toodledoClient)
			throws RemoteException, ToodledoException, IOException {

		// True only when a task fetch ran. Uploads and deletions alone do not set it.
		boolean modified = false;

		// New tasks are pushed first so they have server ids before deletions, fetches and edits
		// are handled.
		pushNewTasks(account, authToken, client, syncResult, toodledoClient);

		sendDeletedTasks(account, authToken, client, syncResult,
				toodledoClient);

		long lastEditTask = getLastSyncTime(account, "lastedit_task");
		// A stored marker of 0 forces a full fetch even if the server also reports 0, e.g. right
		// after the account was added.
		if (lastEditTask == 0 || info.lastedit_task > lastEditTask) {
			fetchTasks(account, lastEditTask, authToken, client, syncResult,
					toodledoClient);
			setLastSyncTime(account, "lastedit_task", info.lastedit_task);
			modified = true;
		}

		// Server-side deletions are applied after the fetch, so a task that was edited and then
		// deleted on the server ends up removed locally.
		processTaskDeletions(account, info, authToken, client, syncResult,
				toodledoClient);

		// sendEditedTasks returns true when the sent edits included a completed task with a repeat
		// rule. Only then are tasks fetched a second time.
		if (sendEditedTasks(account, authToken, client, syncResult,
				toodledoClient)) {
			// If the fetch above ran, this marker is already info.lastedit_task, so only tasks
			// changed after the account info was read come back.
			fetchTasks(account, getLastSyncTime(account, "lastedit_task"),
					authToken, client, syncResult, toodledoClient);

			setLastSyncTime(account, "lastedit_task", info.lastedit_task);
			modified = true;
		}

		return modified;

	}

	/**
	 * Sends one batch of task edits and reconciles the reply. Response item i is matched to
	 * request item i, so the server must answer in request order.
	 */
	private void applyTaskEditResults(ToodledoClient toodledoClient,
			TasksEditRequest editRequest, Account account,
			ContentProviderClient client) throws RemoteException,
			ToodledoException, IOException {
		ContentValues updateValues;

		// An exception from this call stops all later batches. Batches sent before it have already
		// been applied locally.
		TasksEditResponse editResponse = toodledoClient
				.editTasks(editRequest);
		// check if there any errored items (if so handle these) and
		// make sure that all ids have counterparts for updating the
		// local db
		for (int i = 0; i < editResponse.tasks.size(); i++) {

			Task task = editResponse.tasks.get(i);
			// The copy of what was sent; the error branches change and write back this copy, not
			// the server's reply.
			TaskWrapper origTaskDTO = new TaskWrapper(account.name,
					editRequest.tasks.get(i));

			if (task.errorCode == 0) {

				TaskWrapper returnedTaskDTO = new TaskWrapper(account.name,
						task);

				// On success the server's copy overwrites the local row, found by serverid,
				// through the sync adapter URI.
				client.update(addSyncAdapterParam(TasksContract.contentUri),
						returnedTaskDTO.toContentValues(),
						"serverid = ?",
						new String[] { Long.toString(returnedTaskDTO.getTask().id) });

			} else if (task.errorCode == ToodledoError.INVALID_TASK_FOLDER_ID) {

				// invalid folder
				origTaskDTO.getTask().folder = 0L;
				// The rejected reference is zeroed only in the local row, found by the server id
				// that was sent. No request is resent for it in this run.
				client.update(TasksContract.contentUri,
						origTaskDTO.toContentValues(),
						"serverid = ?",
						new String[] { Long.toString(origTaskDTO.getTask().id) });

			} else if (task.errorCode == ToodledoError.INVALID_TASK_CONTEXT_ID) {

				// invalid context
				origTaskDTO.getTask().context = 0L;
				client.update(TasksContract.contentUri,
						origTaskDTO.toContentValues(),
						"serverid = ?",
						new String[] { Long.toString(origTaskDTO.getTask().id) });

			} else if (task.errorCode == ToodledoError.INVALID_TASK_GOAL_ID) {

				// invalid goal
				origTaskDTO.getTask().goal = 0L;
				client.update(TasksContract.contentUri,
						origTaskDTO.toContentValues(),
						"serverid = ?",
						new String[] { Long.toString(origTaskDTO.getTask().id) });

			} else if (task.errorCode == ToodledoError.INVALID_TASK_LOCATION_ID) {

				// invalid location
				origTaskDTO.getTask().location = 0L;
				client.update(TasksContract.contentUri,
						origTaskDTO.toContentValues(),
						"serverid = ?",
						new String[] { Long.toString(origTaskDTO.getTask().id) });

			} else if (task.errorCode == ToodledoError.INVALID_TASK) {

				// the task is unknown to the server: mark it to be added
				// again
				updateValues = origTaskDTO.toContentValues();
				// Setting localadded makes sendNewTasks pick this row up again, since its query
				// matches localadded=1. pushNewTasks has already run in this sync, so the re-add
				// happens on the next sync.
				updateValues.put("localadded", true);
				client.update(TasksContract.contentUri, updateValues,
						"serverid = ?",
						new String[] { Long.toString(origTaskDTO.getTask().id) });

			} else if (task.errorCode == ToodledoError.INVALID_PARENT_ID) {

				// invalid parent
				origTaskDTO.getTask().parent = 0L;
				// An unknown parent turns the task into a top-level one (parent 0) locally.
				client.update(TasksContract.contentUri,
						origTaskDTO.toContentValues(),
						"serverid = ?",
						new String[] { Long.toString(origTaskDTO.getTask().id) });

			} else {

				// Any other error code posts a notification and leaves the local row unchanged.
				notifySyncFailedRetry("Did not sync tasks.",
						"" + task.errorCode);

			}

		}

	}

	/**
	 * Uploads local edits of tasks that already exist on the server. The return value tells
	 * syncTasks whether it must fetch again.
	 */
	private boolean sendEditedTasks(Account account, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {
		Cursor c;
		TaskWrapper fInternalTask;
		TasksEditRequest fEditRequest;
		boolean needToFetchCompleted = false;

		// Rows with localadded=1 are left out because the add path uploads them. Sorting by parent
		// descending puts top-level rows (parent 0) last.
		c = client
				.query(TasksContract.contentUri,
						null,
						"localupdated=1 and localadded=0 and account=?",
						new String[] { account.name }, "parent desc");

		fEditRequest = new TasksEditRequest();
		fEditRequest.access_token = authToken;
		fEditRequest.tasks = new ArrayList<Task>();

		try {
			while (c.moveToNext()) {
				// Counted when the row is read, before the server has accepted the edit.
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				fInternalTask = new TaskWrapper();
				fInternalTask.readFromCursor(c);

				// A row counts as completed and repeating when completed is non-zero and repeat is
				// a non-empty string.
				if (fInternalTask.getTask().completed != 0
						&& fInternalTask.getTask().repeat != null
						&& fInternalTask.getTask().repeat.length() > 0)
					needToFetchCompleted = true;

				fEditRequest.tasks.add(fInternalTask.getTask());

				// transmit in batches of 50:
				if (fEditRequest.tasks.size() >= 50) {

					applyTaskEditResults(toodledoClient, fEditRequest, account,
							client);

					// The same request object is reused for the next batch, so it must be emptied
					// after each send.
					fEditRequest.tasks.clear();
				}

			}
			if (fEditRequest.tasks.size() > 0) { // remainder
				applyTaskEditResults(toodledoClient, fEditRequest, account, client);
			}
		} finally {
			// The cursor is closed even when a batch throws.
			c.close();
		}
		return needToFetchCompleted;
	}

	/**
	 * The notebook version of applyTaskEditResults. It pairs items by index in the same way but
	 * handles only the invalid-folder error.
	 */
	private void applyNotebookEditResults(ToodledoClient toodledoClient,
			NotebooksEditRequest editRequest, Account account,
			ContentProviderClient client) throws RemoteException,
			ToodledoException, IOException {

		NotebooksEditResponse editResponse = toodledoClient.editNotebooks(editRequest);
		// check if there any errored items (if so handle these) and
		// make sure that all ids have counterparts for updating the
		// local db
		for (int i = 0; i < editResponse.notes.size(); i++) {
			Notebook note = editResponse.notes.get(i);

			if (note.errorCode == 0) {

				NotebookWrapper returnedNoteDTO = new NotebookWrapper(account.name, note);

				// Success writes the server's copy over the local row, found by serverid.
				client.update(addSyncAdapterParam(NotebookTable.contentUri),
						returnedNoteDTO.toContentValues(),
						"serverid = ?",
						new String[] { Long.toString(returnedNoteDTO.getNotebook().id) });

			} else if (note.errorCode == ToodledoError.INVALID_NOTE_FOLDER_ID) {

				// invalid folder
				NotebookWrapper origNoteDTO = new NotebookWrapper(account.name,
						editRequest.notes.get(i));
				// An unknown folder is cleared to 0 in the local row. No new request is sent for
				// it in this run.
				origNoteDTO.getNotebook().folder = 0L;
				client.update(NotebookTable.contentUri,
						origNoteDTO.toContentValues(),
						"serverid = ?",
						new String[] { Long.toString(origNoteDTO.getNotebook().id) });

			} else {

				// Other error codes only post a notification; the row keeps its local changes.
				notifySyncFailedRetry("Did not sync notebooks.", ""
						+ note.errorCode);
			}
		}

	}

	/**
	 * Sends notebooks changed locally (localupdated=1) that already exist on the server, 50 per
	 * request, in no particular order.
	 */
	private void sendEditedNotebooks(Account account, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {
		Cursor c;
		NotebookWrapper fInternalNote;
		NotebooksEditRequest fEditRequest;

		c = client.query(
				NotebookTable.contentUri,
				null,
				"localupdated=1 and localadded=0 and account=?",
				new String[] { account.name }, null);

		fEditRequest = new NotebooksEditRequest();
		fEditRequest.access_token = authToken;
		fEditRequest.notes = new ArrayList<Notebook>();

		try {
			while (c.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				fInternalNote = new NotebookWrapper();
				fInternalNote.readFromCursor(c);

				fEditRequest.notes.add(fInternalNote.getNotebook());

				// transmit in batches of 50:
				if (fEditRequest.notes.size() >= 50) {

					applyNotebookEditResults(toodledoClient, fEditRequest, account,
							client);

					fEditRequest.notes.clear();
				}

			}
			if (fEditRequest.notes.size() > 0) { // remainder
				applyNotebookEditResults(toodledoClient, fEditRequest, account, client);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Deletions made on the server are fetched only when the server's lastdelete_task is newer
	 * than the stored marker.
	 */
	private void processTaskDeletions(Account account,
			AccountGetResponse info, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {

		// process deletions that occurred on the server:
		long lastTaskDelete = getLastSyncTime(account, "lastdelete_task");
		if (info.lastdelete_task > lastTaskDelete) {
			applyTaskDeletions(lastTaskDelete, authToken, client, syncResult,
					toodledoClient);
			// Stored after the deletions succeed, so a failure repeats the same window on the next
			// sync.
			setLastSyncTime(account, "lastdelete_task", info.lastdelete_task);
		}

	}

	/**
	 * The marker is stored under lastdelete_notebook but compared with the server's
	 * lastdelete_note field.
	 */
	private void processNotebookDeletions(Account account,
			AccountGetResponse info, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {

		// process deletions that occurred on the server:
		long lastNotebookDelete = getLastSyncTime(account, "lastdelete_notebook");
		if (info.lastdelete_note > lastNotebookDelete) {
			applyNotebookDeletions(lastNotebookDelete, authToken, client,
					syncResult, toodledoClient);
			setLastSyncTime(account, "lastdelete_notebook",
					info.lastdelete_note);
		}

	}

	/**
	 * Sends ids of tasks deleted locally (localdeleted=1), 50 per request. Local rows are removed
	 * only after the server answers.
	 */
	private void sendDeletedTasks(Account account, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {

		Cursor c;
		TaskWrapper fInternalTask;
		TasksDeleteRequest deleteTaskRequest;

		c = client.query(TasksContract.contentUri, null,
				"localdeleted=1 and account=?",
				new String[] { account.name }, null);

		deleteTaskRequest = new TasksDeleteRequest();
		deleteTaskRequest.access_token = authToken;
		deleteTaskRequest.tasks = new ArrayList<String>();

		try {
			while (c.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				fInternalTask = new TaskWrapper();
				fInternalTask.readFromCursor(c);
				// The server id is sent as a decimal string, and the same string is later used to
				// find the row to delete.
				deleteTaskRequest.tasks.add(String.valueOf(fInternalTask
						.getTask().id));

				// transmit in batches of 50:
				if (deleteTaskRequest.tasks.size() >= 50) {
					applyTaskDeleteResults(deleteTaskRequest, client, toodledoClient);
					deleteTaskRequest.tasks.clear();
				}

			}
			if (deleteTaskRequest.tasks.size() > 0) { // remainder
				applyTaskDeleteResults(deleteTaskRequest, client, toodledoClient);
			}
		} finally {
			c.close();
		}

	}

	/**
	 * Deletes local rows whose deletion the server confirmed. Reply item i belongs to request id
	 * i.
	 */
	private void applyTaskDeleteResults(
			TasksDeleteRequest deleteTaskRequest,
			ContentProviderClient client, ToodledoClient toodledoClient)
			throws RemoteException, ToodledoException, IOException {
		TasksDeleteResponse response = toodledoClient.deleteTasks(deleteTaskRequest);

		for (int i = 0; i < deleteTaskRequest.tasks.size(); i++) {
			IdOrError dr = response.tasks.get(i);

			// INVALID_TASK means the server no longer knows the task, so the local row can go as
			// well. Any other error keeps the row flagged, and the next sync sends it again.
			if (dr.errorCode == 0 || dr.errorCode == ToodledoError.INVALID_TASK) {
				// When saved with success we can now remove them correctly:
				client.delete(addSyncAdapterParam(TasksContract.contentUri),
						"serverid=?",
						new String[] { deleteTaskRequest.tasks.get(i) });
			} else {
				// leave locally marked as deleted but notify the
				// user:
				notifySyncFailedRetry("Could not delete tasks.",
						"" + dr.errorCode);
			}

		}
	}

	/**
	 * Sends ids of notebooks deleted locally in batches of 50. The reply is handled inline rather
	 * than in a helper.
	 */
	private void sendDeletedNotebooks(Account account, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {

		Cursor c;
		NotebookWrapper fInternalNote;
		NotebooksDeleteRequest request;

		c = client.query(NotebookTable.contentUri, null,
				"localdeleted=1 and account=?",
				new String[] { account.name }, null);

		request = new NotebooksDeleteRequest();
		request.access_token = authToken;
		request.notes = new ArrayList<String>();

		try {
			while (c.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				fInternalNote = new NotebookWrapper();
				fInternalNote.readFromCursor(c);
				request.notes.add(String.valueOf(fInternalNote.getNotebook().id));

				// transmit in batches of 50:
				if (request.notes.size() >= 50) {
					// Each reply item carries its own id, so rows are matched by dr.id and not by
					// position. Unlike tasks, only errorCode 0 removes the local row.
					for (IdOrError dr : toodledoClient.deleteNotebooks(request).notes) {
						if (dr.errorCode == 0) {
							// When saved with success we can now remove them
							// correctly:
							client.delete(
									addSyncAdapterParam(NotebookTable.contentUri),
									"serverid=?", new String[] { String
											.valueOf(dr.id) });
						} else {
							// leave locally marked as deleted but notify the
							// user:
							notifySyncFailedRetry("Did not delete notebooks.", ""
									+ dr.errorCode);
						}
					}
					// Emptied so the next 50 ids start a fresh request.
					request.notes.clear();
				}

			}
			// Sends the rows left over after the last full batch, with the same reply handling as
			// above.
			if (request.notes.size() > 0) { // remainder
				for (IdOrError dr : toodledoClient.deleteNotebooks(request).notes) {
					if (dr.errorCode == 0) {
						// When saved with success we can now remove them
						// correctly:
						client.delete(
								addSyncAdapterParam(NotebookTable.contentUri),
								"serverid=?", new String[] { String
										.valueOf(dr.id) });
					} else {
						// leave locally marked as deleted but notify the
						// user:
						notifySyncFailedRetry("Did not delete notebooks.", ""
								+ dr.errorCode);
					}
				}
			}
		} finally {
			c.close();
		}

	}

	/**
	 * Sends one batch of new tasks. Index i pairs the request item, the reply item and
	 * insertedList entry i, which holds the local _id needed to find the row again.
	 */
	private void applyTaskAddResults(TasksAddRequest addRequest,
			ContentProviderClient client, Account account,
			List<TaskWrapper> insertedList, boolean processParentTasks,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {

		TasksAddResponse r = toodledoClient.addTasks(addRequest);

		// check if there any errored items (if so handle these) and
		// make sure that all ids have counterparts for updating the
		// local db
		for (int i = 0; i < addRequest.tasks.size(); i++) {
			ContentValues updateValues;
			Task task = r.tasks.get(i);
			TaskWrapper origTaskDTO = insertedList.get(i);

			if (task.errorCode == 0) {

				TaskWrapper returnedTaskDTO = new TaskWrapper(account.name,
						r.tasks.get(i));

				// Update succeeded so reset dirty bit and save
				// id:
				client.update(syncAdapterUriForId(TasksContract.contentUri, origTaskDTO.getId()),
						returnedTaskDTO.toContentValues(), null, null);

				// Handle subsequent insertion of child items of new
				// tasks whose ids have just been synced:
				if (processParentTasks && origTaskDTO.getTask().id != 0) {
					updateValues = new ContentValues();
					updateValues.put("parent", returnedTaskDTO
							.getTask().id);
					client.update(TasksContract.contentUri, updateValues,
							"parent=?",
							new String[] { String.valueOf(origTaskDTO
									.getTask().id) });

				}

			} else if (task.errorCode == ToodledoError.INVALID_TASK_FOLDER_ID) {

				// invalid folder
				origTaskDTO.getTask().folder = 0L;
				updateValues = origTaskDTO.toContentValues();
				// The row is flagged localadded again with the bad reference cleared, so the next
				// sync re-adds it without that reference.
				updateValues.put("localadded", true);
				client.update(TasksContract.contentUri, updateValues,
						"serverid = ?",
						new String[] { Long.toString(origTaskDTO.getTask().id) });

			} else if (task.errorCode == ToodledoError.INVALID_TASK_CONTEXT_ID) {

				// invalid context
				origTaskDTO.getTask().context = 0L;
				updateValues = origTaskDTO.toContentValues();
				updateValues.put("localadded", true);
				client.update(TasksContract.contentUri, updateValues,
						"serverid = ?",
						new String[] { Long.toString(origTaskDTO.getTask().id) });

			} else if (task.errorCode == ToodledoError.INVALID_TASK_GOAL_ID) {

				// invalid goal
				origTaskDTO.getTask().goal = 0L;
				updateValues = origTaskDTO.toContentValues();
				updateValues.put("localadded", true);
				client.update(TasksContract.contentUri, updateValues,
						"serverid = ?",
						new String[] { Long.toString(origTaskDTO.getTask().id) });

			} else if (task.errorCode == ToodledoError.INVALID_TASK_LOCATION_ID) {

				// invalid location
				origTaskDTO.getTask().location = 0L;
				updateValues = origTaskDTO.toContentValues();
				updateValues.put("localadded", true);
				client.update(TasksContract.contentUri, updateValues,
						"serverid = ?",
						new String[] { Long.toString(origTaskDTO.getTask().id) });

			} else {

				// Other errors post a notification; the row stays unsent and is picked up again by
				// the next query.
				notifySyncFailedRetry("Did not batch sync tasks.", ""
						+ task.errorCode);
			}

		}

	}

	/**
	 * Uploads rows with no server id or flagged localadded. processParentTasks true selects
	 * top-level rows (parent=0), and false selects subtasks.
	 */
	private void sendNewTasks(ContentProviderClient client, Account account,
			String authToken, SyncResult syncResult,
			boolean processParentTasks, ToodledoClient toodledoClient)
			throws RemoteException, ToodledoException, IOException {
		TaskWrapper dto;

		Cursor fQuery;
		if (processParentTasks) {
			fQuery = client.query(TasksContract.contentUri, null,
					" (serverid=0 or localadded=1) and account=? and parent=0",
					new String[] { account.name },
					null);
		} else {
			fQuery = client.query(TasksContract.contentUri, null,
					" (serverid=0 or localadded=1) and account=? and parent!=0",
					new String[] { account.name },
					null);
		}
		TasksAddRequest addRequest = new TasksAddRequest();
		addRequest.access_token = authToken;
		addRequest.tasks = new ArrayList<Task>();
		// Kept parallel to addRequest.tasks; both lists must be cleared together, or
		// applyTaskAddResults would pair replies with the wrong rows.
		List<TaskWrapper> insertedList = new ArrayList<TaskWrapper>();

		try {
			while (fQuery.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numInserts++;

				dto = new TaskWrapper();
				dto.readFromCursor(fQuery);

				insertedList.add(dto);
				addRequest.tasks.add(dto.getTask());

				// Batches of 50, as in the edit and delete paths, with the remainder sent after
				// the loop.
				if (addRequest.tasks.size() >= 50) {
					applyTaskAddResults(addRequest, client, account, insertedList,
							processParentTasks, toodledoClient);
					addRequest.tasks.clear();
					insertedList.clear();
				}

			}
			if (addRequest.tasks.size() > 0) { // remainder
				applyTaskAddResults(addRequest, client, account, insertedList,
						processParentTasks, toodledoClient);
			}
		} finally {
			fQuery.close();
		}

	}

	private void pushNewTasks(Account account, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {

		// note: parent tasks have to be processed first and then their
		// children!
		sendNewTasks(client, account, authToken, syncResult, true,
				toodledoClient);

		// Runs after the first pass has rewritten children's parent ids, so these subtasks go up
		// with their parents' server ids.
		sendNewTasks(client, account, authToken, syncResult, false,
				toodledoClient);

	}

	/**
	 * The notebook version of applyTaskAddResults. It pairs reply i with insertedList entry i and
	 * finds successful rows by their local _id.
	 */
	private void applyNotebookAddResults(ToodledoClient toodledoClient, NotebooksAddRequest insertNotebookRequest,
			List<NotebookWrapper> insertedList, Account account,
			ContentProviderClient client) throws RemoteException,
			ToodledoException, IOException {
		NotebookWrapper origNoteDTO;
		NotebookWrapper returnedNoteDTO;
		NotebooksAddResponse r = toodledoClient
				.addNotebooks(insertNotebookRequest);
		ContentValues values;

		// check if there any errored items (if so handle these) and
		// make sure that all ids have counterparts for updating the
		// local db
		for (int i = 0; i < insertedList.size(); i++) {
			Notebook note = r.notes.get(i);

			if (note.errorCode == 0) {

				returnedNoteDTO = new NotebookWrapper(account.name, note);

				// Update succeeded so reset dirty bit and save
				// id:
				client.update(syncAdapterUriForId(NotebookTable.contentUri, insertedList
						.get(i).getId()), returnedNoteDTO.toContentValues(),
						null, null);

			} else if (note.errorCode == ToodledoError.INVALID_NOTE_FOLDER_ID) {

				// invalid folder
				origNoteDTO = insertedList.get(i);
				origNoteDTO.getNotebook().folder = 0L;
				values = origNoteDTO.toContentValues();
				// Flagged localadded again with the folder cleared, so the next sync re-adds the
				// notebook.
				values.put("localadded", true);
				client.update(NotebookTable.contentUri, values,
						"serverid = ?",
						new String[] { Long.toString(origNoteDTO.getNotebook().id) });

			} else {

				notifySyncFailedRetry("Did not batch add notebooks.", ""
						+ note.errorCode);
			}
		}

	}

	/**
	 * Uploads every notebook with serverid=0 or localadded=1 for this account, in batches of 50.
	 * Unlike tasks, it does it in a single pass.
	 */
	private void sendNewNotebooks(Account account, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {
		NotebookWrapper dto;

		Cursor fQuery = client.query(
				NotebookTable.contentUri,
				null,
				" (serverid=0 or localadded=1) and account=?", new String[] { account.name },
				null);
		NotebooksAddRequest insertRequest = new NotebooksAddRequest();
		insertRequest.access_token = authToken;
		insertRequest.notes = new ArrayList<Notebook>();
		List<NotebookWrapper> insertedList = new ArrayList<NotebookWrapper>();

		try {
			while (fQuery.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numInserts++;

				dto = new NotebookWrapper();
				dto.readFromCursor(fQuery);

				insertedList.add(dto);
				insertRequest.notes.add(dto.getNotebook());

				if (insertRequest.notes.size() >= 50) {
					applyNotebookAddResults(toodledoClient, insertRequest, insertedList, account, client);
					insertRequest.notes.clear();
					insertedList.clear();
				}

			}
			if (insertRequest.notes.size() > 0) { // remainder
				applyNotebookAddResults(toodledoClient, insertRequest, insertedList, account, client);
			}
		} finally {
			fQuery.close();
		}
	}

	/**
	 * Looks up a task by server id in every account's rows. Zero matches and more than one match
	 * both return null.
	 */
	private TaskWrapper findTaskByServerId(ContentProviderClient client,
			Long id) throws RemoteException {
		TaskWrapper result = null;
		Cursor findResult = client.query(TasksContract.contentUri, null,
				"serverid = ?",
				new String[] { Long.toString(id) }, null);

		if (findResult.getCount() == 1) {
			findResult.moveToFirst();
			result = new TaskWrapper();
			result.readFromCursor(findResult);
		}
		// Closed on both paths; the wrapper has already copied the row.
		findResult.close();

		return result;
	}

	/**
	 * Same lookup for notebooks; null unless exactly one row has the server id.
	 */
	private NotebookWrapper findNotebookByServerId(ContentProviderClient client, Long id)
			throws RemoteException {
		NotebookWrapper result = null;
		Cursor findResult = client.query(NotebookTable.contentUri, null,
				"serverid = ?",
				new String[] { Long.toString(id) }, null);

		if (findResult.getCount() == 1) {
			findResult.moveToFirst();
			result = new NotebookWrapper();
			result.readFromCursor(findResult);
		}
		findResult.close();

		return result;
	}

	/**
	 * Downloads tasks changed after lastSyncMarker (0 downloads all) and merges them into the
	 * provider one by one.
	 */
	private void fetchTasks(Account account, Long lastSyncMarker,
			String authToken, ContentProviderClient provider,
			SyncResult syncResult, ToodledoClient toodledoClient)
			throws RemoteException, ToodledoException, IOException {

		// request pages of up to 1000 tasks, advancing the start value by
		// the number of tasks returned until the total is reached:

		boolean eof = false;
		int offset = 0;
		while (!eof) {

			TasksGetRequest tr = new TasksGetRequest();
			tr.after = lastSyncMarker;
			tr.access_token = authToken;
			// Example: a total of 2300 gives requests with start 0, 1000 and 2000. After the third
			// page the offset is 2300 and the loop stops.
			tr.num = 1000;
			tr.start = offset;
			TasksGetResponse response = toodledoClient.getTasks(tr);

			for (Task task : response.tasks) {
				syncResult.stats.numEntries++;

				TaskWrapper match = findTaskByServerId(provider, task.id);
				// The incoming task is wrapped with this account's name so the stored row belongs
				// to it.
				TaskWrapper dto = new TaskWrapper(account.name, task);

				// no match, insert it:
				if (match == null) {
					provider.insert(addSyncAdapterParam(TasksContract.contentUri),
							dto.toContentValues());
					syncResult.stats.numInserts++;
				} else {
					// match found. update unless older:
					if (dto.getTask().modified >= match.getTask().modified) {
						// Updated by local _id through the sync adapter URI, so only the matched
						// row changes.
						provider.update(addSyncAdapterParam(TasksContract.contentUri),
								dto.toContentValues(),
								"_id = ?",
								new String[] { Integer.toString(match.getId()) });
						syncResult.stats.numUpdates++;
					}
				}

			}

			// The offset grows by the count the server reports for the page, not by the number
			// requested.
			offset += response.header.num;

			if (offset >= response.header.total) {
				eof = true;
			}
		}

	}

	/**
	 * The notebook version of fetchTasks, with pages of 50.
	 */
	private void fetchNotebooks(Account account, Long lastSyncMarker,
			String authToken, ContentProviderClient provider,
			SyncResult syncResult, ToodledoClient toodledoClient)
			throws RemoteException, ToodledoException, IOException {

		// request pages of up to 50 notebooks, advancing the start value by
		// the number of notebooks returned until the total is reached:

		boolean eof = false;
		int offset = 0;
		while (!eof) {
			NotebooksGetRequest request = new NotebooksGetRequest();
			request.after = lastSyncMarker;
			request.access_token = authToken;
			request.start = offset;
			request.num = 50;

			NotebooksGetResponse response = toodledoClient.getNotebooks(request);

			for (Notebook notebook : response.notes) {
				syncResult.stats.numEntries++;

				NotebookWrapper match = findNotebookByServerId(provider, notebook.id);
				NotebookWrapper dto = new NotebookWrapper(account.name, notebook);

				// no match, insert it:
				if (match == null) {
					provider.insert(addSyncAdapterParam(NotebookTable.contentUri),
							dto.toContentValues());
					syncResult.stats.numInserts++;

				} else {
					// match found. update only if newer:
					if (dto.getNotebook().modified > match.getNotebook().modified) {
						provider.update(addSyncAdapterParam(NotebookTable.contentUri),
								dto.toContentValues(),
								"_id = ?",
								new String[] { Integer.toString(match.getId()) });
						syncResult.stats.numUpdates++;
					}
				}

			}

			offset += response.header.num;

			if (offset >= response.header.total) {
				eof = true;
			}
		}

	}

	/**
	 * Fetches tasks deleted on the server after lastSyncMarker and removes any local row with a
	 * matching server id.
	 */
	private void applyTaskDeletions(Long lastSyncMarker, String authToken,
			ContentProviderClient provider, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {

		TasksDeletedRequest deleteTaskRequest = new TasksDeletedRequest();
		deleteTaskRequest.after = lastSyncMarker;
		deleteTaskRequest.access_token = authToken;

		for (Task task : toodledoClient.getDeletedTasks(deleteTaskRequest).tasks) {
			syncResult.stats.numEntries++;
			// Counted for every reported deletion, even when no local row matches.
			syncResult.stats.numDeletes++;

			TaskWrapper match = findTaskByServerId(provider, task.id);
			if (match != null) {
				// Deleted by local _id through the sync adapter URI.
				provider.delete(
						syncAdapterUriForId(TasksContract.contentUri,
								match.getId()), null, null);

			}

		}

	}

	/**
	 * The notebook version of applyTaskDeletions, matching on server id and deleting by local _id.
	 */
	private void applyNotebookDeletions(Long lastSyncMarker,
			String authToken, ContentProviderClient provider,
			SyncResult syncResult, ToodledoClient toodledoClient)
			throws RemoteException, ToodledoException, IOException {

		NotebooksDeletedRequest deleteNoteRequest = new NotebooksDeletedRequest();
		deleteNoteRequest.after = lastSyncMarker;
		deleteNoteRequest.access_token = authToken;

		for (Notebook note : toodledoClient.getDeletedNotebooks(deleteNoteRequest).notes) {
			syncResult.stats.numEntries++;
			syncResult.stats.numDeletes++;

			NotebookWrapper match = findNotebookByServerId(provider,
					note.id);
			if (match != null) {
				provider.delete(
						syncAdapterUriForId(NotebookTable.contentUri,
								match.getId()), null, null);

			}

		}

	}

	/**
	 * Same order as syncTasks: add, delete, fetch, apply server deletions, then send edits. There
	 * is no second fetch after the edits, so modified reflects only the fetch.
	 */
	private boolean syncNotebooks(Account account, AccountGetResponse info,
			String authToken, ContentProviderClient client,
			SyncResult syncResult, ToodledoClient toodledoClient)
			throws RemoteException, ToodledoException, IOException {

		boolean modified = false;

		sendNewNotebooks(account, authToken, client, syncResult, toodledoClient);

		sendDeletedNotebooks(account, authToken, client, syncResult,
				toodledoClient);

		long lastEditNotebook = getLastSyncTime(account, "lastedit_notebook");
		// A stored marker of 0 forces a full notebook download.
		if (lastEditNotebook == 0
				|| info.lastedit_note > lastEditNotebook) {
			fetchNotebooks(account, lastEditNotebook, authToken, client,
					syncResult, toodledoClient);
			setLastSyncTime(account, "lastedit_notebook",
					info.lastedit_note);
			modified = true;
		}

		processNotebookDeletions(account, info, authToken, client, syncResult,
				toodledoClient);

		sendEditedNotebooks(account, authToken, client, syncResult,
				toodledoClient);

		return modified;
	}

	private void setLastSyncTime(Account account, String tsType, Long lastedit) {
		// Stored as a decimal string, e.g. 1200 becomes "1200". A null lastedit would throw when
		// unboxed.
		accountManager.setUserData(account, tsType,
				Long.toString(lastedit.longValue()));
	}

	/**
	 * Missing or empty user data gives 0, which callers treat as never synced. A non-numeric value
	 * throws NumberFormatException.
	 */
	long getLastSyncTime(Account account, String userdataType) {
		String data = accountManager.getUserData(account, userdataType);
		if (!TextUtils.isEmpty(data))
			return Long.parseLong(data);
		return 0L;
	}

	/**
	 * Replaces the local saved searches with the server's list. Always returns true.
	 */
	private boolean syncSavedSearches(Account account, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {

		SavedSearchesGetRequest request = new SavedSearchesGetRequest();
		request.access_token = authToken;

		SavedSearchesGetResponse response = toodledoClient
				.getSavedSearches(request);

		// The delete comes after the fetch has succeeded, so a failed request leaves the old rows
		// in place. The delete has no selection.
		client.delete(addSyncAdapterParam(SavedSearchTable.contentUri), null, null);

		for (SavedSearch s : response.searches) {
			ContentValues values = new ContentValues();
			values.put("serverid", s.id);
			values.put("ord", s.order);
			values.put("name", s.name);
			values.put("bool", s.bool);
			values.put("json", s.json);

			client.insert(addSyncAdapterParam(SavedSearchTable.contentUri), values);

		}

		return true;
	}

	/**
	 * Replaces the local collaborator list with the server's list in the same way as saved
	 * searches. Always returns true.
	 */
	private boolean syncCollaborators(Account account, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException,
			ToodledoException, IOException {

		CollaboratorsGetRequest request = new CollaboratorsGetRequest();
		request.access_token = authToken;

		CollaboratorsGetResponse response = toodledoClient
				.getCollaborators(request);

		// Old rows are cleared only once the new list has arrived.
		client.delete(addSyncAdapterParam(CollaboratorsContract.contentUri), null, null);

		for (Collaborator c : response.collaborators) {
			ContentValues values = new ContentValues();
			values.put("serverid", c.id);
			values.put("name", c.name);
			values.put("reassignable", c.reassignable);
			values.put("sharable", c.sharable);
			client.insert(addSyncAdapterParam(CollaboratorsContract.contentUri), values);
		}

		return true;
	}

	/**
	 * Sends the pending reassignments of top-level tasks. A failed reassignment has its request
	 * cleared locally and is not retried.
	 */
	private boolean sendReassignments(Account account, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException {

		// update those marked for reassignment:

		String sel = "";

		sel += "local_reassign_to is not null";
		sel += " AND ";
		sel += "local_reassign_to != \"\"";
		sel += " AND ";
		sel += "parent =0 ";

		// The selection has no account filter and no arguments; it picks rows with a non-empty
		// local_reassign_to and parent 0.
		Cursor c = client.query(TasksContract.contentUri, null, sel, null, null);

		List<ReassignRequest> reassignRequests = new ArrayList<ReassignRequest>();
		while (c.moveToNext()) {
			ReassignRequest r = new ReassignRequest();
			r.access_token = authToken;
			r.id = c.getLong(c.getColumnIndex("serverid"));
			r.assign = c.getString(c.getColumnIndex("local_reassign_to"));

			reassignRequests.add(r);
		}
		// The cursor is read completely and closed before any network call is made.
		c.close();

		for (ReassignRequest req : reassignRequests) {
			try {

				toodledoClient.reassignTasks(req);

			} catch (Exception ee) {
				Log.e(TAG, "received error", ee);
				ContentValues values = new ContentValues();
				// The empty value makes the row no longer match the selection above. The second
				// update clears the same field on the task's subtasks (parent = its id).
				values.put("local_reassign_to", "");
				client.update(TasksContract.contentUri, values,
						"serverid=?",
						new String[] { String.valueOf(req.id) });
				client.update(TasksContract.contentUri, values,
						"parent=?",
						new String[] { String.valueOf(req.id) });
			}

		}

		// Only the failure path clears local_reassign_to in this method.
		return reassignRequests.size() > 0;
	}

	/**
	 * Sends pending share changes (local_shared != 0). local_shared_removeme picks between a share
	 * request and a remove-me request.
	 */
	private boolean sendSharing(Account account, String authToken,
			ContentProviderClient client, SyncResult syncResult,
			ToodledoClient toodledoClient) throws RemoteException {

		// send pending sharing changes:

		Cursor c = client.query(TasksContract.contentUri, null,
				"local_shared != 0", null, null);

		List<ShareRequest> shareRequests = new ArrayList<ShareRequest>();
		List<RemoveMeRequest> removeMeRequests = new ArrayList<RemoveMeRequest>();
		while (c.moveToNext()) {

			if (c.getInt(c.getColumnIndex("local_shared_removeme")) == 0) {
				ShareRequest r = new ShareRequest();
				r.access_token = authToken;
				r.id = c.getLong(c.getColumnIndex("serverid"));
				// Guava splits the comma list and drops empty items, so "a,,b" gives [a, b] and an
				// empty string gives an empty list.
				r.share = com.google.common.collect.Lists
						.newArrayList(com.google.common.base.Splitter.on(",").omitEmptyStrings()
								.split(c.getString(c
										.getColumnIndex("local_shared_with"))));

				shareRequests.add(r);
			} else {
				RemoveMeRequest r = new RemoveMeRequest();
				r.access_token = authToken;
				r.id = c.getLong(c.getColumnIndex("serverid"));

				removeMeRequests.add(r);
			}

		}
		c.close();

		for (ShareRequest req : shareRequests) {
			try {
				toodledoClient.shareTasks(req);
			} catch (Exception ee) {
				Log.e(TAG, "received error", ee);
				// left pending, so the next sync sends it again
				continue;
			}

			// mark as synced, and update sharing
			ContentValues values = new ContentValues();
			values.put("local_shared", 0);
			values.put("local_shared_with", "");
			values.put("local_shared_removeme", 0);
			// shared is true only when the list sent was non-empty, and sharedwith joins the list
			// again, e.g. [a, b] becomes "a,b".
			values.put("shared", req.share.size() > 0);
			values.put("sharedwith", com.google.common.base.Joiner.on(",").join(req.share));

			// Clearing local_shared takes the row out of the pending query, but only after the
			// server accepted the request.
			client.update(TasksContract.contentUri, values,
					"serverid=?",
					new String[] { String.valueOf(req.id) });

		}

		for (RemoveMeRequest req : removeMeRequests) {
			try {
				// Errors are only logged. This loop writes nothing locally, whether the call
				// succeeds or fails.
				toodledoClient.removeMe(req);
			} catch (Exception ee) {
				Log.e(TAG, "received error", ee);
			}

		}

		// True when any share or remove-me request was built, whether or not the server accepted
		// it.
		return shareRequests.size() > 0 || removeMeRequests.size() > 0;
	}

}
