/*
 * Brings one account's contexts in the local provider into step with the Toodledo server in four
 * passes run by sync. Contexts new on the device are added on the server, rows marked for deletion
 * are deleted there, the server list is optionally pulled and merged, and rows with local edits
 * are sent as edits. Every pass reads rows through ContextWrapper, filters by the account name and
 * adds to the shared SyncResult counters. Only the pull fills entriesById, which pairs local and
 * server contexts by context id. A ToodledoQuotaException on an add or edit deletes the local row;
 * any other API failure propagates and ends the sync.
 */
package com.caltavex.mytoodle.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.caltavex.mytoodle.provider.ContextTable;
import com.caltavex.mytoodle.provider.ContextWrapper;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.ToodledoClient;
import com.caltavex.mytoodle.toodledo.ToodledoException;
import com.caltavex.mytoodle.toodledo.ToodledoQuotaException;
import com.caltavex.mytoodle.toodledo.model.Context;
import com.caltavex.mytoodle.toodledo.model.ContextsAddRequest;
import com.caltavex.mytoodle.toodledo.model.ContextsAddResponse;
import com.caltavex.mytoodle.toodledo.model.ContextsDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.ContextsDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.ContextsEditRequest;
import com.caltavex.mytoodle.toodledo.model.ContextsEditResponse;
import com.caltavex.mytoodle.toodledo.model.ContextsGetRequest;
import com.caltavex.mytoodle.toodledo.model.ContextsGetResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ContextSyncer {

	private Account account;
	private ContentProviderClient provider;
	private SyncResult syncResult;
	private String accessToken;
	private ToodledoClient api;

	/**
	 * Null until pullContexts builds it, so getOrCreateEntry may only be called from the pull
	 * pass.
	 */
	private Map<Long, SyncPair<ContextWrapper>> entriesById;

	public ContextSyncer(Account account, String accessToken,
			ContentProviderClient provider, SyncResult syncResult,
			ToodledoClient api) {
		this.account = account;
		this.accessToken = accessToken;
		this.provider = provider;
		this.syncResult = syncResult;
		this.api = api;
	}

	/**
	 * Adds an empty pair the first time an id is seen; a repeated id reuses the pair, so a second
	 * local row with that id replaces the first in local.
	 */
	private SyncPair<ContextWrapper> getOrCreateEntry(Long id) {
		if (!entriesById.containsKey(id)) {
			entriesById.put(id, new SyncPair<ContextWrapper>());
		}
		return entriesById.get(id);
	}

	public void sync(boolean pullChanges) throws RemoteException,
			ToodledoException, IOException {
		// Sync order should be:
		// push new contexts
		// delete removed contexts
		// pull contexts
		// push changed contexts

		pushNewContexts();
		// Runs before the pull: a context the server has deleted is missing from the pulled list,
		// and its local row is already gone.
		deleteRemovedContexts();

		if (pullChanges) {
			// With pullChanges false nothing is fetched, so changes made on the server are not
			// applied in this run.
			pullContexts();
		}

		// Runs last because the pull skips rows with localupdated=1, which leaves local edits in
		// place to be sent here and then replaced by the server's reply.
		pushUpdatedContexts();
	}

	private void pushNewContexts() throws RemoteException, ToodledoException,
			IOException {
		Cursor c = provider.query(ContextTable.contentUri, null,
				"( serverid is null or serverid=0 or localadded=1) and account=?",
				new String[] { account.name }, null);

		ContextsAddRequest request = new ContextsAddRequest();
		request.access_token = accessToken;

		try {
			while (c.moveToNext()) {
				// Counted before the API call, so a row later dropped on a quota error still
				// counts as an insert.
				syncResult.stats.numEntries++;
				syncResult.stats.numInserts++;

				ContextWrapper cur = new ContextWrapper();
				cur.readFromCursor(c);

				// The one request object is reused for every row; only name is set per row, and
				// the access token set above stays.
				request.name = cur.getContext().name;

				try {
					ContextsAddResponse response = api.addContext(request);

					// update local with server assigned id
					ContextWrapper serverWrapper = new ContextWrapper(
							account.name, response.context);
					provider.update(ToodledoSyncAdapter.syncAdapterUriForId(ContextTable.contentUri,
							cur.getId()), serverWrapper.toContentValues(), null,
							null);

					// update tasks that have this context assigned
					if (cur.getContext().id != 0) {
						ContentValues tv = new ContentValues();
						tv.put(TasksContract.ColumnHelper.CONTEXT,
								response.context.id);
						provider.update(TasksContract.contentUri, tv,
								TasksContract.ColumnHelper.CONTEXT + "=?",
								new String[] { String.valueOf(cur.getContext().id) });
					}
				} catch (ToodledoQuotaException e) {
					// remove added item
					provider.delete(ToodledoSyncAdapter.syncAdapterUriForId(ContextTable.contentUri,
							cur.getId()), null, null);
				}
			}
		} finally {
			c.close();
		}
	}

	private void deleteRemovedContexts() throws RemoteException,
			ToodledoException, IOException {
		Cursor c = provider.query(ContextTable.contentUri, null,
				"localdeleted=1 and account=?",
				new String[] { account.name }, null);

		ContextsDeleteRequest request = new ContextsDeleteRequest();
		request.access_token = accessToken;

		try {
			while (c.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				ContextWrapper cur = new ContextWrapper();
				cur.readFromCursor(c);

				request.id = cur.getContext().id;
				// The local row is removed by matching serverid against the id the server reports
				// as deleted, not by _id.
				ContextsDeleteResponse response = api.deleteContext(request);

				// remove local entry
				provider.delete(
						ToodledoSyncAdapter.addSyncAdapterParam(ContextTable.contentUri),
						"serverid=?",
						new String[] { String.valueOf(response.deleted) });
			}
		} finally {
			c.close();
		}
	}

	private void pushUpdatedContexts() throws RemoteException,
			ToodledoException, IOException {
		Cursor c = provider.query(ContextTable.contentUri, null,
				"localupdated=1 and account=?",
				new String[] { account.name }, null);

		ContextsEditRequest request = new ContextsEditRequest();
		request.access_token = accessToken;

		try {
			while (c.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				ContextWrapper cur = new ContextWrapper();
				cur.readFromCursor(c);

				request.id = cur.getContext().id;
				request.name = cur.getContext().name;

				try {
					ContextsEditResponse response = api.editContext(request);

					// update local entry
					ContextWrapper serverWrapper = new ContextWrapper(account.name, response.context);
					provider.update(
							ToodledoSyncAdapter.addSyncAdapterParam(ContextTable.contentUri),
							serverWrapper.toContentValues(), "_id = ?",
							new String[] { Integer.toString(cur.getId()) });
				} catch (ToodledoQuotaException e) {
					// remove added item
					provider.delete(ToodledoSyncAdapter.syncAdapterUriForId(ContextTable.contentUri,
							cur.getId()), null, null);
				}
			}
		} finally {
			c.close();
		}
	}

	private void pullContexts() throws RemoteException, ToodledoException,
			IOException {

		// Rebuilt on every pull, so no pair from an earlier run carries over.
		entriesById = new HashMap<Long, SyncPair<ContextWrapper>>();

		// query the local entries and store
		Cursor c = provider.query(ContextTable.contentUri, null,
				"account=?", new String[] { account.name }, null);

		while (c.moveToNext()) {
			// create Context wrapper from db
			ContextWrapper cur = new ContextWrapper();
			cur.readFromCursor(c);
			getOrCreateEntry(cur.getContext().id).local = cur;
		}

		c.close();

		// query toodledo and store
		ContextsGetRequest request = new ContextsGetRequest();
		request.access_token = accessToken;

		ContextsGetResponse response = api.getContexts(request);
		for (Context newContext : response.contexts) {
			getOrCreateEntry(newContext.id).remote = new ContextWrapper(
					account.name, newContext);
		}

		// loop through entires, and add or update
		for (Long id : entriesById.keySet()) {
			SyncPair<ContextWrapper> tp = entriesById.get(id);

			// if there is no local column, insert, update stats and go on to
			// next entry
			if (tp.local == null) {
				provider.insert(
						ToodledoSyncAdapter.addSyncAdapterParam(ContextTable.contentUri),
						tp.remote.toContentValues());
				syncResult.stats.numInserts++;

				continue;
			}

			// if there is no remote entry, the entry was probably deleted on
			// the server, remove local
			if (tp.remote == null) {
				Uri deleteUri = ToodledoSyncAdapter.syncAdapterUriForId(ContextTable.contentUri,
						tp.local.getId());
				provider.delete(deleteUri, null, null);

				continue;
			}

			// Present on both sides, so the server values overwrite the local row matched by _id,
			// unless it holds a local edit, which is pushed next.
			provider.update(ToodledoSyncAdapter.addSyncAdapterParam(ContextTable.contentUri),
					tp.remote.toContentValues(), "_id = ? and localupdated=0",
					new String[] { Integer.toString(tp.local.getId()) });
			// Counted even when localupdated=1 makes the update match no row; the delete branch
			// above adds to no counter.
			syncResult.stats.numUpdates++;
		}
	}

}
