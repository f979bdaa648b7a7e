/*
 * Exercises the task content provider through a ContentResolver and contrasts plain local calls
 * with calls marked as coming from the sync adapter. Local inserts, updates and deletes set the
 * localadded, localupdated and localdeleted flags. Calls through SYNC_URI write server data and
 * clear or finalise those flags. Further tests cover removing an account's rows, the distinct tag
 * query, cascading deletes to subtasks and folder ordering in task rows.
 */
package com.caltavex.mytoodle.provider;

import static com.caltavex.mytoodle.DataFixture.column;
import static com.caltavex.mytoodle.DataFixture.count;
import static com.caltavex.mytoodle.DataFixture.named;
import static com.caltavex.mytoodle.DataFixture.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.caltavex.mytoodle.DataFixture;
import com.caltavex.mytoodle.RandomIds;
import com.caltavex.mytoodle.toodledo.model.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ToodledoContentProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
	/**
	 * The caller_is_syncadapter=true parameter is what separates sync-adapter calls from local
	 * ones in every test below.
	 */
	private static final Uri SYNC_URI = TasksContract.contentUri.buildUpon()
			.appendQueryParameter("caller_is_syncadapter", "true").build();

	/** Local callers give a new task a temporary random id, as the editor does. */
	private Uri insertTask(Uri uri, String account, long serverId, String title, long parent, String tag) {
		Task task = new Task();
		// A server id of 0 stands for a local add, which gets a random temporary id instead.
		task.id = serverId != 0 ? serverId : RandomIds.nextRandomLong();
		task.title = title;
		task.parent = parent;
		task.tag = tag;
		return resolver.insert(uri, new TaskWrapper(account, task).toContentValues());
	}

	@Test
	public void localAndSyncAdapterChangesSetTheLocalFlags() {
		Uri local = insertTask(TasksContract.contentUri, "a@x", 0, "Buy milk", 0, "");
		TaskWrapper t = read(local, null);
		// The temporary id is kept so the update below can be shown not to change it.
		long tempId = t.getTask().id;
		assertEquals("Buy milk", t.getTask().title);
		assertTrue(t.localAdded);

		ContentValues v = new ContentValues();
		v.put("title", "Buy oat milk");
		v.put("serverid", 99);
		// The values also carry serverid 99, but a local caller's update changes only the title
		// and raises localupdated.
		assertEquals(1, resolver.update(local, v, null, null));
		t = read(local, null);
		assertEquals("Buy oat milk", t.getTask().title);
		assertEquals(tempId, (long) t.getTask().id);  // a local caller can't set the server id
		assertEquals(1, count(TasksContract.contentUri, "localupdated=1 and _id=?", String.valueOf(t.getId())));

		// a task only added locally goes at once
		assertEquals(1, resolver.delete(local, null, null));
		assertEquals(0, count(TasksContract.contentUri, null));

		// a task from the server is kept, flagged for the sync adapter to send the deletion
		Uri server = insertTask(SYNC_URI, "a@x", 500, "From server", 0, "");
		long id = ContentUris.parseId(server);
		Uri item = ContentUris.withAppendedId(TasksContract.contentUri, id);
		assertFalse(read(item, null).localAdded);
		v = new ContentValues();
		v.put("title", "Edited");
		// A local edit sets localupdated, and the sync adapter's update of the same row that
		// follows leaves no row flagged.
		resolver.update(item, v, null, null);
		v.put("title", "Synced");
		resolver.update(ContentUris.withAppendedId(SYNC_URI, id), v, null, null);
		assertEquals(0, count(TasksContract.contentUri, "localupdated=1"));
		// A local delete of a row the server knows only sets localdeleted. The sync adapter's
		// delete afterwards removes the row.
		resolver.delete(item, null, null);
		assertEquals(1, count(TasksContract.contentUri, "localdeleted=1 and _id=?", String.valueOf(id)));
		resolver.delete(ContentUris.withAppendedId(SYNC_URI, id), null, null);
		assertEquals(0, count(TasksContract.contentUri, null));
	}

	@Test
	public void removingAnAccountClearsItsRows() {
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		Account keep = new Account("keep@x", "com.caltavex.mytoodle");
		Account gone = new Account("gone@x", "com.caltavex.mytoodle");
		am.addAccountExplicitly(keep, null, null);
		am.addAccountExplicitly(gone, null, null);
		// Both rows are written through SYNC_URI, so neither is a local add.
		insertTask(SYNC_URI, "keep@x", 1, "Kept", 0, "");
		insertTask(SYNC_URI, "gone@x", 2, "Gone", 0, "");

		// Account removal finishes on the main looper, which is why it is idled before counting;
		// only gone@x's row goes.
		am.removeAccount(gone, null, null);
		ShadowLooper.idleMainLooper();

		assertEquals(1, count(TasksContract.contentUri, null));
		assertEquals(1, count(TasksContract.contentUri, "account=?", "keep@x"));
	}

	@Test
	public void tagsQueryGivesEachTagOnce() {
		insertTask(TasksContract.contentUri, "a@x", 0, "One", 0, "home");
		insertTask(TasksContract.contentUri, "a@x", 0, "Two", 0, "work");
		insertTask(TasksContract.contentUri, "a@x", 0, "Three", 0, "home");
		// Three tasks carry two distinct tags, and the tag table returns each once, sorted by tag.
		Cursor c = resolver.query(TagTable.contentUri, new String[] { "tag" }, null, null, "tag");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("home", c.getString(0));
		c.moveToNext();
		assertEquals("work", c.getString(0));
		c.close();
	}

	@Test
	public void deletingAParentDeletesItsSubtasks() {
		// server-known parent and child: both flagged for deletion
		long parent = ContentUris.parseId(insertTask(SYNC_URI, "a@x", 70, "Parent", 0, ""));
		// The child points at the parent's server id 70, not at the local row id that the parent
		// insert returned.
		insertTask(SYNC_URI, "a@x", 71, "Child", 70, "");
		insertTask(SYNC_URI, "a@x", 72, "Other", 0, "");
		// The local delete of Parent also flags Child for deletion; Other stays unflagged.
		resolver.delete(ContentUris.withAppendedId(TasksContract.contentUri, parent), null, null);
		assertEquals(2, count(TasksContract.contentUri, "localdeleted=1"));
		assertEquals(0, count(TasksContract.contentUri, "localdeleted=1 and title=?", "Other"));
	}

	@Test
	public void tasksOrderFoldersAsTheFolderListDoes() {
		// a folder with order 1001 is listed by its server id, after the folders with an order
		named(FolderTable.contentUri, 7, "Late", 1001);
		// Two folders share order 1001 and one has order 1.
		named(FolderTable.contentUri, 5, "Early", 1001);
		named(FolderTable.contentUri, 9, "First", 1);
		for (long folder : new long[] { 7, 5, 9 }) {
			Task t = DataFixture.task("in " + folder);
			t.folder = folder;
			DataFixture.insert(t);
		}
		// The folder list sorted by ord2 puts First, with order 1, ahead of the two 1001 folders,
		// and Early, id 5, before Late, id 7.
		assertEquals("First,Early,Late", column(FolderTable.contentUri, "name", null, null, "ord2"));
		// Sorted by title the tasks are "in 5", "in 7" and "in 9". Their folder_ord values fit
		// 1001 plus the server id for the 1001 folders: 5 gives 1006 and 7 gives 1008. Folder 9
		// keeps its order 1.
		assertEquals("1006,1008,1", column(TasksContract.contentUri, "folder_ord", null, null, "title"));
	}
}
