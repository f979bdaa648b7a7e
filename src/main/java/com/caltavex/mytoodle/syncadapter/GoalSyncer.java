package com.caltavex.mytoodle.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.caltavex.mytoodle.provider.GoalTable;
import com.caltavex.mytoodle.provider.GoalWrapper;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.ToodledoClient;
import com.caltavex.mytoodle.toodledo.ToodledoException;
import com.caltavex.mytoodle.toodledo.ToodledoNotFoundException;
import com.caltavex.mytoodle.toodledo.model.Goal;
import com.caltavex.mytoodle.toodledo.model.GoalsAddRequest;
import com.caltavex.mytoodle.toodledo.model.GoalsAddResponse;
import com.caltavex.mytoodle.toodledo.model.GoalsDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.GoalsDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.GoalsEditRequest;
import com.caltavex.mytoodle.toodledo.model.GoalsEditResponse;
import com.caltavex.mytoodle.toodledo.model.GoalsGetRequest;
import com.caltavex.mytoodle.toodledo.model.GoalsGetResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Syncs one account's goals between the local GoalTable and Toodledo.
 */
public class GoalSyncer {

	private Account account;
	private ContentProviderClient provider;
	private SyncResult syncResult;
	private String accessToken;
	private ToodledoClient api;

	/**
	 * Keyed by server goal id. It stays null until pullGoals builds it, so getOrCreateEntry works
	 * only inside pullGoals.
	 */
	private Map<Long, SyncPair<GoalWrapper>> entriesById;

	public GoalSyncer(Account account, String accessToken,
			ContentProviderClient provider, SyncResult syncResult,
			ToodledoClient api) {
		this.account = account;
		this.accessToken = accessToken;
		this.provider = provider;
		this.syncResult = syncResult;
		this.api = api;
	}

	private SyncPair<GoalWrapper> getOrCreateEntry(Long id) {
		if (!entriesById.containsKey(id)) {
			entriesById.put(id, new SyncPair<GoalWrapper>());
		}
		return entriesById.get(id);
	}

	public void sync(boolean pullChanges) throws RemoteException,
			ToodledoException, IOException {
		// Sync order should be:
		// push new goals
		// delete removed goals
		// pull goals
		// push changed goals

		pushNewGoals();
		// New goals are pushed before the pull so they already carry server ids. The pull deletes
		// any local row whose id the server lacks. Deletions come next so the pull cannot find
		// those goals on the server and write them back locally.
		deleteRemovedGoals();

		if (pullChanges) {
			pullGoals();
		}

		pushUpdatedGoals();
	}

	private void pushNewGoals() throws RemoteException, ToodledoException,
			IOException {
		// Selects rows the server has not assigned: a null or 0 serverid, or the localadded flag
		// set.
		Cursor c = provider
				.query(GoalTable.contentUri,
						null,
						"( serverid is null or serverid=0 or localadded=1)  and account=?",
						new String[] { account.name }, null);

		// One request object is reused for every row, and only name, level and contributes are set
		// per row.
		GoalsAddRequest request = new GoalsAddRequest();
		request.access_token = accessToken;

		try {
			while (c.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numInserts++;

				GoalWrapper cur = new GoalWrapper();
				cur.readFromCursor(c);

				request.name = cur.getGoal().name;
				request.level = cur.getGoal().level;
				request.contributes = cur.getGoal().contributes;

				// Only ToodledoNotFoundException is caught, and it deletes the local row. Any other
				// ToodledoException or IOException leaves sync() and the remaining rows are not sent.
				try {
					GoalsAddResponse response = api.addGoal(request);

					// update local with server assigned id
					GoalWrapper serverWrapper = new GoalWrapper(account.name,
							response.goal);
					provider.update(ToodledoSyncAdapter.syncAdapterUriForId(GoalTable.contentUri,
							cur.getId()), serverWrapper.toContentValues(), null,
							null);

					// update tasks that have this goal assigned
					if (cur.getGoal().id != 0) {
						// Tasks still holding the old local goal id are moved to the server id. A
						// local id of 0 is skipped, so tasks with goal 0 are never rewritten.
						ContentValues tv = new ContentValues();
						tv.put(TasksContract.ColumnHelper.GOAL, response.goal.id);
						provider.update(TasksContract.contentUri, tv,
								TasksContract.ColumnHelper.GOAL + "=?",
								new String[] { String.valueOf(cur.getGoal().id) });
					}
				} catch (ToodledoNotFoundException e) {
					// remove added item
					provider.delete(ToodledoSyncAdapter.syncAdapterUriForId(GoalTable.contentUri,
							cur.getId()), null, null);
				}
			}
		} finally {
			c.close();
		}
	}

	private void deleteRemovedGoals() throws RemoteException, ToodledoException,
			IOException {
		Cursor c = provider.query(GoalTable.contentUri, null,
				"localdeleted=1 and account=?", new String[] { account.name },
				null);

		GoalsDeleteRequest request = new GoalsDeleteRequest();
		request.access_token = accessToken;

		try {
			while (c.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				GoalWrapper cur = new GoalWrapper();
				cur.readFromCursor(c);

				request.id = cur.getGoal().id;
				// Only ToodledoNotFoundException is caught: the goal is already gone on the
				// server, so the local row is removed by _id. Any other failure ends the sync
				// before the pull and update steps. Otherwise the local row is removed by the
				// server id the response returns, not by _id.
				try {
					GoalsDeleteResponse response = api.deleteGoal(request);

					// remove local entry
					provider.delete(
							ToodledoSyncAdapter.addSyncAdapterParam(GoalTable.contentUri),
							"serverid=?",
							new String[] { String.valueOf(response.deleted) });
				} catch (ToodledoNotFoundException e) {
					// remove deleted item
					provider.delete(ToodledoSyncAdapter.syncAdapterUriForId(GoalTable.contentUri,
							cur.getId()), null, null);
				}
			}
		} finally {
			c.close();
		}
	}

	private void pushUpdatedGoals() throws RemoteException,
			ToodledoException, IOException {
		Cursor c = provider.query(GoalTable.contentUri, null,
				"localupdated=1 and account=?", new String[] { account.name },
				null);

		GoalsEditRequest request = new GoalsEditRequest();
		request.access_token = accessToken;

		try {
			while (c.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				GoalWrapper cur = new GoalWrapper();
				cur.readFromCursor(c);

				request.id = cur.getGoal().id;
				request.name = cur.getGoal().name;
				request.level = cur.getGoal().level;
				// The edit sends archived, which the add request never sets.
				request.archived = cur.getGoal().archived;
				request.contributes = cur.getGoal().contributes;

				// Only ToodledoNotFoundException is caught, and it deletes the local row.
				try {
					GoalsEditResponse response = api.editGoal(request);

					// update local entry
					GoalWrapper serverWrapper = new GoalWrapper(account.name, response.goal);
					provider.update(
							ToodledoSyncAdapter.addSyncAdapterParam(GoalTable.contentUri),
							serverWrapper.toContentValues(), "_id = ?",
							new String[] { Integer.toString(cur.getId()) });
				} catch (ToodledoNotFoundException e) {
					// remove added item
					provider.delete(ToodledoSyncAdapter.syncAdapterUriForId(GoalTable.contentUri,
							cur.getId()), null, null);
				}
			}
		} finally {
			c.close();
		}
	}

	private void pullGoals() throws RemoteException, ToodledoException,
			IOException {

		// Rebuilt on every pull, so no entries carry over from an earlier sync.
		entriesById = new HashMap<Long, SyncPair<GoalWrapper>>();

		// query the local entries and store
		Cursor c = provider.query(GoalTable.contentUri, null,
				"account=?", new String[] { account.name }, null);

		while (c.moveToNext()) {
			// create Goal wrapper from db
			GoalWrapper cur = new GoalWrapper();
			cur.readFromCursor(c);
			// Local rows that share one server id collapse into a single entry, and the last row
			// read wins.
			getOrCreateEntry(cur.getGoal().id).local = cur;
		}

		c.close();

		// query toodledo and store
		GoalsGetRequest request = new GoalsGetRequest();
		request.access_token = accessToken;

		GoalsGetResponse response = api.getGoals(request);
		for (Goal newGoal : response.goals) {
			getOrCreateEntry(newGoal.id).remote = new GoalWrapper(
					account.name, newGoal);
		}

		// loop through entires, and add or update
		for (Long id : entriesById.keySet()) {
			// Each entry has at least one side set, since entries are created only when a local or
			// remote copy is stored.
			SyncPair<GoalWrapper> tp = entriesById.get(id);

			// if there is no local column, insert, update stats and go on to
			// next entry
			if (tp.local == null) {
				provider.insert(
						ToodledoSyncAdapter.addSyncAdapterParam(GoalTable.contentUri),
						tp.remote.toContentValues());
				syncResult.stats.numInserts++;

				continue;
			}

			// if there is no remote entry, the entry was probably deleted on
			// the server, remove local
			if (tp.remote == null) {
				Uri deleteUri = ToodledoSyncAdapter.syncAdapterUriForId(GoalTable.contentUri,
						tp.local.getId());
				// Removed by local _id, since no server copy exists to match against.
				provider.delete(deleteUri, null, null);

				continue;
			}

			// Present on both sides, so the server values overwrite the local row matched by _id,
			// unless it holds a local edit, which is pushed next.
			provider.update(ToodledoSyncAdapter.addSyncAdapterParam(GoalTable.contentUri),
					tp.remote.toContentValues(), "_id = ? and localupdated=0",
					new String[] { Integer.toString(tp.local.getId()) });
			syncResult.stats.numUpdates++;
		}
	}

}
