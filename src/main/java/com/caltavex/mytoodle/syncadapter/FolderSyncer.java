/*
 * Keeps one account's folders in the local provider in step with the Toodledo server through four
 * passes that sync runs in a fixed order: push new folders, delete removed ones, optionally pull
 * and merge the server list, then push local edits. Each pass queries the account's rows, reads
 * them into FolderWrapper and adds to the shared SyncResult counters. Only the pull uses
 * entriesById, which pairs local and server folders by folder id. A ToodledoLimitException on an
 * add or edit deletes the local row, while any other API error propagates and ends the sync.
 */
package com.caltavex.mytoodle.syncadapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.caltavex.mytoodle.provider.FolderTable;
import com.caltavex.mytoodle.provider.FolderWrapper;
import com.caltavex.mytoodle.provider.NotebookTable;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.ToodledoClient;
import com.caltavex.mytoodle.toodledo.ToodledoException;
import com.caltavex.mytoodle.toodledo.ToodledoLimitException;
import com.caltavex.mytoodle.toodledo.model.Folder;
import com.caltavex.mytoodle.toodledo.model.FoldersAddRequest;
import com.caltavex.mytoodle.toodledo.model.FoldersAddResponse;
import com.caltavex.mytoodle.toodledo.model.FoldersDeleteRequest;
import com.caltavex.mytoodle.toodledo.model.FoldersDeleteResponse;
import com.caltavex.mytoodle.toodledo.model.FoldersEditRequest;
import com.caltavex.mytoodle.toodledo.model.FoldersEditResponse;
import com.caltavex.mytoodle.toodledo.model.FoldersGetRequest;
import com.caltavex.mytoodle.toodledo.model.FoldersGetResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FolderSyncer {

	private Account account;
	private ContentProviderClient provider;
	private SyncResult syncResult;
	private String accessToken;
	private ToodledoClient api;

	/**
	 * Set only by pullFolders; getOrCreateEntry reads it, so a call before a pull finds it null.
	 */
	private Map<Long, SyncPair<FolderWrapper>> entriesById;

	public FolderSyncer(Account account, String accessToken,
			ContentProviderClient provider, SyncResult syncResult,
			ToodledoClient api) {
		this.account = account;
		this.accessToken = accessToken;
		this.provider = provider;
		this.syncResult = syncResult;
		this.api = api;
	}

	/**
	 * Equal boxed ids from the database and from the server map to the same pair; the first lookup
	 * inserts it empty.
	 */
	private SyncPair<FolderWrapper> getOrCreateEntry(Long id) {
		if (!entriesById.containsKey(id)) {
			entriesById.put(id, new SyncPair<FolderWrapper>());
		}
		return entriesById.get(id);
	}

	public void sync(boolean pullChanges) throws RemoteException,
			ToodledoException, IOException {
		// Sync order should be:
		// push new folders
		// delete removed folders
		// pull folders
		// push changed folders

		pushNewFolders();
		// Runs before the pull, so folders just deleted on the server are neither in the pulled
		// list nor left as local rows to be merged.
		deleteRemovedFolders();

		if (pullChanges) {
			// Skipped when pullChanges is false; the add, delete and edit passes still run.
			pullFolders();
		}

		// Runs after the pull, because the merge leaves rows with localupdated=1 alone; their
		// edits are sent here and the reply is written back.
		pushUpdatedFolders();
	}

	private void pushNewFolders() throws RemoteException, ToodledoException,
			IOException {
		Cursor c = provider
				.query(FolderTable.contentUri,
						null,
						"( serverid is null or serverid=0 or localadded=1)  and account=?",
						new String[] { account.name }, null);

		FoldersAddRequest request = new FoldersAddRequest();
		request.access_token = accessToken;

		try {
			while (c.moveToNext()) {
				// Both counters go up before the server is asked, so a row removed on a limit
				// error is still counted.
				syncResult.stats.numEntries++;
				syncResult.stats.numInserts++;

				FolderWrapper cur = new FolderWrapper();
				cur.readFromCursor(c);

				request.name = cur.getFolder().name;
				// The request is shared by all rows: name and privat are overwritten each time,
				// and the access token is set once above.
				request.privat = cur.getFolder().privat;

				try {
					FoldersAddResponse response = api.addFolder(request);

					// update local with server assigned id
					FolderWrapper serverWrapper = new FolderWrapper(
							account.name, response.folder);
					provider.update(ToodledoSyncAdapter.syncAdapterUriForId(FolderTable.contentUri,
							cur.getId()), serverWrapper.toContentValues(), null,
							null);

					// update tasks that have this folder assigned
					if (cur.getFolder().id != 0) {
						ContentValues tv = new ContentValues();
						tv.put(TasksContract.ColumnHelper.FOLDER,
								response.folder.id);
						provider.update(TasksContract.contentUri, tv,
								TasksContract.ColumnHelper.FOLDER + "=?",
								new String[] { String.valueOf(cur.getFolder().id) });
					
						// update notebooks that have this folder assigned
						ContentValues nv = new ContentValues();
						// The notebook column is given as a literal string, while the task column
						// above uses a constant.
						nv.put("folder",
								response.folder.id);
						provider.update(NotebookTable.contentUri, nv,
								"folder=?",
								new String[] { String.valueOf(cur.getFolder().id) });
					}
				} catch (ToodledoLimitException e) {
					// remove added item
					provider.delete(ToodledoSyncAdapter.syncAdapterUriForId(FolderTable.contentUri,
							cur.getId()), null, null);
				}
			}
		} finally {
			c.close();
		}
	}

	private void deleteRemovedFolders() throws RemoteException,
			ToodledoException, IOException {
		Cursor c = provider.query(FolderTable.contentUri, null,
				"localdeleted=1 and account=?", new String[] { account.name },
				null);

		FoldersDeleteRequest request = new FoldersDeleteRequest();
		request.access_token = accessToken;

		try {
			while (c.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				FolderWrapper cur = new FolderWrapper();
				cur.readFromCursor(c);

				request.id = cur.getFolder().id;
				// The row removed is the one whose serverid equals the id the server reports as
				// deleted, not the row's _id.
				FoldersDeleteResponse response = api.deleteFolder(request);

				// remove local entry
				provider.delete(
						ToodledoSyncAdapter.addSyncAdapterParam(FolderTable.contentUri),
						"serverid=?",
						new String[] { String.valueOf(response.deleted) });
			}
		} finally {
			c.close();
		}
	}

	private void pushUpdatedFolders() throws RemoteException,
			ToodledoException, IOException {
		Cursor c = provider.query(FolderTable.contentUri, null,
				"localupdated=1 and account=?", new String[] { account.name },
				null);

		FoldersEditRequest request = new FoldersEditRequest();
		request.access_token = accessToken;

		try {
			while (c.moveToNext()) {
				syncResult.stats.numEntries++;
				syncResult.stats.numUpdates++;

				FolderWrapper cur = new FolderWrapper();
				cur.readFromCursor(c);

				request.id = cur.getFolder().id;
				request.name = cur.getFolder().name;
				request.privat = cur.getFolder().privat;

				try {
					FoldersEditResponse response = api.editFolder(request);

					// update local entry
					FolderWrapper serverWrapper = new FolderWrapper(account.name, response.folder);
					provider.update(
							ToodledoSyncAdapter.addSyncAdapterParam(FolderTable.contentUri),
							serverWrapper.toContentValues(), "_id = ?",
							new String[] { Integer.toString(cur.getId()) });
				} catch (ToodledoLimitException e) {
					// remove added item
					provider.delete(ToodledoSyncAdapter.syncAdapterUriForId(FolderTable.contentUri,
							cur.getId()), null, null);
				}
			}
		} finally {
			c.close();
		}
	}

	private void pullFolders() throws RemoteException, ToodledoException,
			IOException {

		// A fresh map on each pull, so pairs from a previous sync never mix in.
		entriesById = new HashMap<Long, SyncPair<FolderWrapper>>();

		// query the local entries and store
		Cursor c = provider.query(FolderTable.contentUri, null,
				"account=?", new String[] { account.name }, null);

		while (c.moveToNext()) {
			// create Folder wrapper from db
			FolderWrapper cur = new FolderWrapper();
			cur.readFromCursor(c);
			getOrCreateEntry(cur.getFolder().id).local = cur;
		}

		c.close();

		// query toodledo and store
		FoldersGetRequest request = new FoldersGetRequest();
		request.access_token = accessToken;

		FoldersGetResponse response = api.getFolders(request);
		for (Folder newFolder : response.folders) {
			getOrCreateEntry(newFolder.id).remote = new FolderWrapper(
					account.name, newFolder);
		}

		// loop through entries, and add or update
		for (Long id : entriesById.keySet()) {
			SyncPair<FolderWrapper> tp = entriesById.get(id);

			// if there is no local column, insert, update stats and go on to
			// next entry
			if (tp.local == null) {
				provider.insert(
						ToodledoSyncAdapter.addSyncAdapterParam(FolderTable.contentUri),
						tp.remote.toContentValues());
				syncResult.stats.numInserts++;

				continue;
			}

			// if there is no remote entry, the entry was probably deleted on
			// the server, remove local
			if (tp.remote == null) {
				Uri deleteUri = ToodledoSyncAdapter.syncAdapterUriForId(FolderTable.contentUri,
						tp.local.getId());
				provider.delete(deleteUri, null, null);

				continue;
			}

			// Present on both sides, so the server values overwrite the local row matched by _id,
			// unless it holds a local edit, which is pushed next.
			provider.update(ToodledoSyncAdapter.addSyncAdapterParam(FolderTable.contentUri),
					tp.remote.toContentValues(), "_id = ? and localupdated=0",
					new String[] { Integer.toString(tp.local.getId()) });
			// Counted even when the update matches no row because localupdated=1; deletes in the
			// branch above are not counted.
			syncResult.stats.numUpdates++;
			
		}

	}

}
