/*
 * Runs ToodledoSyncAdapter.onPerformSync against a local TaskService HTTP server on the port from
 * the mytoodle.api property, then checks both the provider tables and the server's items. Before
 * each test the service starts and a sign-in takes place. The refresh token from an issued code
 * goes in as the account password, and the access token goes in as the auth token. The
 * SystemAccountManager shadow sends token requests to ToodledoAuthenticator when no token is held,
 * so the refresh paths really run. Helpers add server items, read provider columns and server
 * fields as comma-joined strings, and drive the task edit screen.
 */
package com.caltavex.mytoodle.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.caltavex.mytoodle.DataFixture;
import com.caltavex.mytoodle.FileUtils;
import com.caltavex.mytoodle.MainActivity;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.RandomIds;
import com.caltavex.mytoodle.StatePreferences;
import com.caltavex.mytoodle.TaskEditActivity;
import com.caltavex.mytoodle.authenticator.ToodledoAuthenticator;
import com.caltavex.mytoodle.d.MetaData;
import com.caltavex.mytoodle.d.UpdateDownloader;
import com.caltavex.mytoodle.provider.CollaboratorsContract;
import com.caltavex.mytoodle.provider.ContextTable;
import com.caltavex.mytoodle.provider.FolderTable;
import com.caltavex.mytoodle.provider.GoalTable;
import com.caltavex.mytoodle.provider.LocationTable;
import com.caltavex.mytoodle.provider.NotebookTable;
import com.caltavex.mytoodle.provider.NotebookWrapper;
import com.caltavex.mytoodle.provider.SavedSearchTable;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.HttpTransport;
import com.caltavex.mytoodle.toodledo.ToodledoClient;
import com.caltavex.mytoodle.toodledo.model.AccountGetRequest;
import com.caltavex.mytoodle.toodledo.model.Notebook;
import com.caltavex.mytoodle.toodledo.model.Task;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.taskservice.TaskService;

/** The sync adapter as Android runs it (onPerformSync) against the task-service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncAdapterTest.SystemAccountManager.class)
public class SyncAdapterTest {
	static final String TYPE = "com.caltavex.mytoodle", AUTHORITY = "com.caltavex.mytoodle.provider";
	/** The stand-in's port, from the API base the build gives the client. */
	public static final int PORT = Uri.parse(System.getProperty("mytoodle.api")).getPort();

	/**
	 * Robolectric's AccountManager only keeps a map; the system's asks the account's authenticator
	 * for a token when it holds none (after invalidateAuthToken), as this does.
	 */
	@Implements(AccountManager.class)
	public static class SystemAccountManager extends ShadowAccountManager {
		@Override
		@Implementation
		protected String blockingGetAuthToken(Account account, String type, boolean notifyAuthFailure) {
			// The shadow's stored token is used when present. Otherwise the authenticator is asked
			// for one, and its NetworkErrorException turns into a null token.
			String token = super.blockingGetAuthToken(account, type, notifyAuthFailure);
			try {
				return token != null ? token : new ToodledoAuthenticator(RuntimeEnvironment.getApplication())
						.getAuthToken(null, account, type, null).getString(AccountManager.KEY_AUTHTOKEN);
			} catch (NetworkErrorException e) {
				return null;
			}
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final ContentResolver resolver = app.getContentResolver();
	/**
	 * This account name matches the one the fixture writes into rows, so rows built with
	 * DataFixture belong to it.
	 */
	final Account account = new Account("a@x", TYPE); // DataFixture's account
	AccountManager accounts;
	TaskService service;

	@Before
	public void signIn() throws Exception {
		service = TaskService.start(PORT);
		// A code issued by the service is exchanged for tokens over HTTP, as a real sign-in does.
		TokenResponse token = new ToodledoClient(new HttpTransport(), 164).fetchToken(service.issueCode());
		accounts = AccountManager.get(app);
		// The refresh token is stored as the password; the tests later break refresh by replacing
		// that password.
		accounts.addAccountExplicitly(account, token.getRefreshToken(), null);
		accounts.setAuthToken(account, TYPE, token.getAccessToken());
	}

	@After
	public void stop() {
		service.stop();
	}

	void sync() {
		ContentProviderClient client = resolver.acquireContentProviderClient(AUTHORITY);
		// A new adapter runs each sync. The client is released afterwards, and the main looper is
		// idled so work posted during the sync runs before the assertions.
		new ToodledoSyncAdapter(app, true).onPerformSync(account, new Bundle(), AUTHORITY, client, new SyncResult());
		client.release();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static JsonObject json(String json) {
		// Gson's parseString reads leniently, which is why the tests can write single quotes and
		// unquoted keys.
		return JsonParser.parseString(json).getAsJsonObject();
	}

	long add(String kind, String json) {
		// Returns the id the service assigned to the new item.
		return service.add(kind, json(json)).get("id").getAsLong();
	}

	/** One column of the rows a selection gives, comma-joined in the column's order. */
	String col(Uri uri, String column, String where, String... args) {
		// Rows are ordered by the column being read, so the expected strings come out sorted by
		// value.
		return DataFixture.column(uri, column, where, Arrays.asList(args), column);
	}

	/** The server items of a kind: one field each, comma-joined, by id. */
	String server(String kind, String field) {
		List<String> out = new ArrayList<String>();
		for (JsonObject o : service.items(kind))
			out.add(o.get(field).getAsString());
		return String.join(",", out);
	}

	/** J6-J9: a first sync pulls every kind into the provider, notes in pages of 50. */
	@Test
	public void firstSyncPullsEverything() {
		long folder = add("folders", "{name:'Errands',ord:1}");
		long context = add("contexts", "{name:'Phone'}");
		long goal = add("goals", "{name:'Fit',level:1}");
		long location = add("locations", "{name:'Office',lat:1.5,lon:2.5}");
		long parent = add("tasks", "{title:'Buy milk',folder:" + folder + ",context:" + context + ",goal:" + goal
				+ ",location:" + location + ",repeat:'FREQ=WEEKLY',star:1}");
		add("tasks", "{title:'Whole',parent:" + parent + "}");
		// 55 notes is more than one page of 50, so the sync has to fetch a second page.
		for (int i = 0; i < 55; i++)
			add("notes", "{title:'n" + (100 + i) + "',folder:" + folder + ",text:'t'}");
		add("searches", "{name:'Hot',bool:'All',search:[{field:'star',type:0,value:1}]}");
		// Collaborators are added directly because their id is a string such as 'u2', which add
		// cannot read as a long.
		service.add("collaborators", json("{id:'u2',name:'Bob',reassignable:1,sharable:1}"));

		sync();

		assertEquals("Errands", col(FolderTable.contentUri, "name", null));
		assertEquals("Phone", col(ContextTable.contentUri, "name", null));
		assertEquals("Fit", col(GoalTable.contentUri, "name", null));
		assertEquals("1.5", col(LocationTable.contentUri, "lat", "name=?", "Office"));
		assertEquals("Buy milk", col(TasksContract.contentUri, "title", "folder=? and context=? and goal=? and location=?",
				"" + folder, "" + context, "" + goal, "" + location));
		assertEquals("Whole", col(TasksContract.contentUri, "title", "parent=?", "" + parent));
		// All 55 notes arrive, so the second page was fetched too.
		assertEquals(55, col(NotebookTable.contentUri, "title", "folder=?", "" + folder).split(",").length);
		assertEquals("Hot All", col(SavedSearchTable.contentUri, "name", null) + " " + col(SavedSearchTable.contentUri, "bool", null));
		assertEquals("Bob", col(CollaboratorsContract.contentUri, "name", "serverid='u2' and reassignable=1 and sharable=1"));
	}

	/**
	 * NAMED and KINDS are parallel: NAMED[i] is the provider table for the server kind KINDS[i].
	 */
	static final Uri[] NAMED = {FolderTable.contentUri, ContextTable.contentUri, GoalTable.contentUri, LocationTable.contentUri};
	static final String[] KINDS = {"folders", "contexts", "goals", "locations"};

	long localId(Uri uri, String where, String... args) {
		// Parses the serverid column of the single matching row; more than one match would join
		// with commas and fail to parse.
		return Long.parseLong(col(uri, "serverid", where, args));
	}

	void addNote(String title, long folder) {
		Notebook n = new Notebook();
		// Like a local task add, a new note gets a random temporary id.
		n.id = RandomIds.nextRandomLong();
		n.title = title;
		n.folder = folder;
		resolver.insert(NotebookTable.contentUri, new NotebookWrapper("a@x", n).toContentValues());
	}

	void rename(Uri uri, String column, String from, String to) {
		ContentValues v = new ContentValues();
		v.put(column, to);
		// Every row holding the old value is updated.
		resolver.update(uri, v, column + "=?", new String[] {from});
	}

	/** Adds (temporary ids), edits and deletes of every kind reach the server; new ids reach the tasks and notes. */
	@Test
	public void localChangesAreSent() {
		for (String kind : KINDS) {
			add(kind, "{name:'a'}");
			add(kind, "{name:'b'}");
		}
		add("tasks", "{title:'t1'}");
		add("tasks", "{title:'t2'}");
		add("notes", "{title:'n1'}");
		add("notes", "{title:'n2'}");
		sync();

		long[] temp = new long[4];
		for (int i = 0; i < 4; i++) {
			temp[i] = RandomIds.nextRandomLong();
			// For each kind, a new local item "c" gets a temporary id, then "a" is renamed and "b"
			// deleted.
			DataFixture.named(NAMED[i], temp[i], "c", 0);
			rename(NAMED[i], "name", "a", "a2");
			resolver.delete(NAMED[i], "name=?", new String[] {"b"});
		}
		Task t = DataFixture.task("t3");
		// The new task points at the four temporary ids, and after the sync the server must see
		// the real ids in their place.
		t.folder = temp[0]; t.context = temp[1]; t.goal = temp[2]; t.location = temp[3];
		long t3 = DataFixture.insert(t);
		t = DataFixture.task("t3a");
		t.parent = t3;
		DataFixture.insert(t);
		rename(TasksContract.contentUri, "title", "t1", "t1 edited");
		resolver.delete(TasksContract.contentUri, "title=?", new String[] {"t2"});
		addNote("n3", temp[0]);
		rename(NotebookTable.contentUri, "title", "n1", "n1 edited");
		resolver.delete(NotebookTable.contentUri, "title=?", new String[] {"n2"});
		// This single sync has to send adds, edits and deletes of every kind, with ids swapped in
		// before tasks and notes go out.
		sync();

		for (String kind : KINDS)
			assertEquals(kind, "a2,c", server(kind, "name"));
		assertEquals("t1 edited,t3,t3a", server("tasks", "title"));
		assertEquals("n1 edited,n3", server("notes", "title"));
		long c = localId(FolderTable.contentUri, "name='c'");
		// Server items are listed by id, so after t2's deletion the second task is t3.
		JsonObject s3 = service.items("tasks").get(1);
		assertEquals(c + " " + localId(ContextTable.contentUri, "name='c'") + " " + localId(GoalTable.contentUri, "name='c'")
				+ " " + localId(LocationTable.contentUri, "name='c'"), s3.get("folder") + " " + s3.get("context") + " "
				+ s3.get("goal") + " " + s3.get("location"));
		// t3a's parent on the server must be t3's new server id.
		assertEquals(s3.get("id").getAsLong(), service.items("tasks").get(2).get("parent").getAsLong());
		assertEquals(c, service.items("notes").get(1).get("folder").getAsLong());
		// Once sent, no row keeps a local flag.
		assertEquals("t1 edited,t3,t3a", col(TasksContract.contentUri, "title", "localadded=0 and localupdated=0 and localdeleted=0"));
		assertEquals("" + s3.get("id"), col(TasksContract.contentUri, "serverid", "title='t3'"));
		assertEquals("n1 edited,n3", col(NotebookTable.contentUri, "title", "localadded=0 and localupdated=0 and localdeleted=0"));
	}

	/** Server-side edits and deletions of every kind come back on the next sync. */
	@Test
	public void serverChangesComeBack() {
		long[] ids = new long[4];
		for (int i = 0; i < 4; i++) {
			// Only a's id is kept; b's id is taken below as ids[i] + 1, which depends on the
			// service numbering items one after another.
			ids[i] = add(KINDS[i], "{name:'a'}");
			add(KINDS[i], "{name:'b'}");
		}
		long t1 = add("tasks", "{title:'t1'}"), t2 = add("tasks", "{title:'t2'}");
		long n1 = add("notes", "{title:'n1'}"), n2 = add("notes", "{title:'n2'}");
		sync();
		for (int i = 0; i < 4; i++) {
			service.edit(KINDS[i], ids[i], json("{name:'a2'}"));
			service.delete(KINDS[i], ids[i] + 1);
		}
		service.edit("tasks", t1, json("{title:'t1 edited'}"));
		service.delete("tasks", t2);
		service.edit("notes", n1, json("{title:'n1 edited'}"));
		service.delete("notes", n2);
		// The server's edits and deletions must come back, leaving only a2, t1 edited and n1
		// edited.
		sync();

		for (Uri uri : NAMED)
			assertEquals("a2", col(uri, "name", null));
		assertEquals("t1 edited", col(TasksContract.contentUri, "title", null));
		assertEquals("n1 edited", col(NotebookTable.contentUri, "title", null));
	}

	TaskEditActivity edit(String title) {
		// Finds the row's local _id by title and opens the edit screen on it with ACTION_EDIT.
		Uri task = ContentUris.withAppendedId(TasksContract.contentUri, Long.parseLong(col(TasksContract.contentUri, "_id", "title=?", title)));
		return Robolectric.buildActivity(TaskEditActivity.class, new Intent(Intent.ACTION_EDIT, task)).setup().get();
	}

	/** On the task's edit screen: a menu item, then the first entry of the dialog it opens (if a list), then a button. */
	void pick(String title, int item, int button) {
		shadowOf(edit(title)).clickMenuItem(item);
		// The main looper is idled so the dialog the menu item opens is shown before it is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a list dialog gets its first entry clicked.
		if (dialog.getListView() != null)
			shadowOf(dialog.getListView()).performItemClick(0);
		// A button value of 0 means no button is pressed.
		if (button != 0)
			dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Share, unshare and remove-me from the edit screen are sent; reassign once pro is on (set on the stand-in, stored by a sync). */
	@Test
	public void sharingAndReassignAreSent() {
		service.add("collaborators", json("{id:'u2',name:'Bob',reassignable:1,sharable:1}"));
		add("tasks", "{title:'mine'}");
		// This task is owned by u3 and shared with u1, the signed-in user.
		add("tasks", "{title:'theirs',shared:1,sharedowner:'u3',sharedwith:['u1']}");
		long give = add("tasks", "{title:'give'}");
		add("tasks", "{title:'give sub',parent:" + give + "}");
		sync();
		// Before pro is on, the reassign item is hidden.
		assertTrue(!shadowOf(edit("give")).getOptionsMenu().findItem(R.id.menu_reassign).isVisible());

		pick("mine", R.id.menu_share, AlertDialog.BUTTON_POSITIVE);
		// On a task owned by someone else, the share action removes the user from it, so it no
		// longer appears among the server's titles.
		pick("theirs", R.id.menu_share, AlertDialog.BUTTON_POSITIVE);
		service.setPro(true);
		// The pro flag set on the service reaches the preference only through this sync.
		sync();
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("preference_pro", 0));
		// The first server task, mine, is now shared with u2, Bob, the first collaborator in the
		// list.
		assertEquals("[\"u2\"] mine,give,give sub", service.items("tasks").get(0).get("sharedwith") + " " + server("tasks", "title"));
		// Locally, mine is shared with u2 and local_shared is back to 0 after sending.
		assertEquals("1 u2", col(TasksContract.contentUri, "shared", "title='mine' and local_shared=0") + " "
				+ col(TasksContract.contentUri, "sharedwith", "title='mine'"));

		// Sharing mine again unshares it, which leaves sharedwith empty on the server.
		pick("mine", R.id.menu_share, AlertDialog.BUTTON_POSITIVE);
		// Reassigning give to Bob takes give and its subtask off the user's server list.
		pick("give", R.id.menu_reassign, 0);
		sync();
		assertEquals("[] mine", service.items("tasks").get(0).get("sharedwith") + " " + server("tasks", "title"));
	}

	/** A refused token is invalidated and a refreshed one used; when that fails too, SYNC_FAILED goes out. */
	@Test
	public void badTokenIsRefreshedOnceThenSyncFails() {
		add("tasks", "{title:'t1'}");
		String old = accounts.peekAuthToken(account, TYPE);
		// After this the service refuses the current access token, so the sync must refresh it
		// once and then continue.
		service.expireTokens();
		sync();
		assertEquals("t1", col(TasksContract.contentUri, "title", null));
		assertTrue(!old.equals(accounts.peekAuthToken(account, TYPE)));
		// The refresh worked, so no SYNC_FAILED broadcast went out.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> FAILED.equals(i.getAction())));

		add("tasks", "{title:'t2'}");
		service.expireTokens();
		// A refresh token the service rejects makes the second refresh fail as well.
		accounts.setPassword(account, "not-a-refresh-token");
		sync();
		// t2 never arrived, and the sync broadcast SYNC_FAILED.
		assertEquals("t1", col(TasksContract.contentUri, "title", null));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> FAILED.equals(i.getAction())));
	}

	static final String FAILED = "com.caltavex.mytoodle.SYNC_FAILED";

	/** J3: getAuthToken answers the stored token, and after an invalidate a refreshed one the service takes. */
	@Test
	public void authenticatorRefreshesAnInvalidatedToken() throws Exception {
		ToodledoAuthenticator authenticator = new ToodledoAuthenticator(app);
		String old = accounts.peekAuthToken(account, TYPE);
		assertEquals(old, authenticator.getAuthToken(null, account, TYPE, null).getString(AccountManager.KEY_AUTHTOKEN));
		accounts.invalidateAuthToken(TYPE, old);
		// After invalidation the authenticator refreshes a token, stores it, and the service
		// accepts it for account/get.
		String fresh = authenticator.getAuthToken(null, account, TYPE, null).getString(AccountManager.KEY_AUTHTOKEN);
		assertEquals(fresh, accounts.peekAuthToken(account, TYPE));
		AccountGetRequest request = new AccountGetRequest();
		request.access_token = fresh;
		assertEquals("u1", new ToodledoClient(new HttpTransport(), 164).getAccount(request).userid);

		accounts.invalidateAuthToken(TYPE, fresh);
		// With the token invalidated and refresh impossible, getAuthToken answers with an intent
		// for MainActivity instead of a token.
		accounts.setPassword(account, "not-a-refresh-token");
		assertEquals(MainActivity.class.getName(), ((Intent) authenticator.getAuthToken(null, account, TYPE, null)
				.getParcelable(AccountManager.KEY_INTENT)).getComponent().getClassName());
	}

	/** J5: account/get is stored in the preferences the app reads. */
	@Test
	public void accountInfoIsStored() {
		sync();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		// The expected string joins eight preferences in this order: userid, pro, hotlist
		// priority, hotlist due within, hotlist star, hotlist next action, hide future tasks and
		// date format.
		assertEquals("u1 0 3 2 true true 6 0", p.getString("preference_userid", "") + " " + p.getInt("preference_pro", -1)
				+ " " + p.getString("preference_hotlist_priority_at_least", "") + " "
				+ p.getString("preference_hotlist_due_within", "") + " " + p.getBoolean("preference_hotlist_star", false)
				+ " " + p.getBoolean("preference_hotlist_next_action", false) + " "
				+ p.getString("preference_hide_future_tasks", "") + " " + p.getString("preference_date_format", ""));
	}

	/** J11: a network error notifies once, until a sync gets through; last_synced is written either way. */
	@Test
	public void networkErrorNotifiesOnce() {
		service.stop();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the service down, the sync posts notification 98 and still writes last_synced.
		sync();
		assertTrue(shadowOf(nm).getNotification(98) != null);
		assertTrue(StatePreferences.getStatePreferences(app).getLong("last_synced", 0) > 0);
		nm.cancelAll();
		// A second failing sync after cancelAll posts nothing, because the first failure has
		// already notified.
		sync();
		assertEquals(0, shadowOf(nm).size());
		service = TaskService.start(PORT);
		// A sync that gets through resets that state, so the next failure notifies again.
		sync();
		service.stop();
		sync();
		assertTrue(shadowOf(nm).getNotification(98) != null);
		// The service is restarted so the @After stop has a running service to stop.
		service = TaskService.start(PORT);
	}

	/** J36: after a sync each area's bundle is fetched, MD5-checked and unzipped, then not again for 6 h. */
	@Test
	public void updatersUnzipEachArea() throws Exception {
		// This grants READ_EXTERNAL_STORAGE to the app before the sync fetches the area bundles.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		sync();
		for (String area : TaskService.AREAS) {
			assertTrue(area, new File(app.getFilesDir(), area + "/index.android.html").exists());
			String meta = new String(new URL(service.baseUrl() + "/" + area + "-android.json").openStream().readAllBytes());
			// The hash stored for each area must appear in that area's published metadata.
			assertTrue(meta.contains("\"" + FileUtils.readFile(app, area + "_hash.txt") + "\""));
			// The downloaded zip is removed once it has been unzipped.
			assertTrue(!new File(app.getFilesDir(), area + "-android.zip").exists());
		}
		FileUtils.deleteFileTree(app, "habits");
		sync();
		// Within the 6 h window a new sync does not fetch again, so the deleted folder stays gone.
		assertTrue(!new File(app.getFilesDir(), "habits").exists());

		MetaData wrongHash = new MetaData("{file:'lists-android.zip',hash:'0123',version:'1'}", "lists2");
		// A bundle whose MD5 does not match the metadata hash is refused, and nothing is unzipped.
		assertTrue(!new UpdateDownloader(app).downloadUpdate(wrongHash, service.baseUrl()));
		assertTrue(!new File(app.getFilesDir(), "lists2").exists());
	}

	/**
	 * A new folder/context/goal/location the server refuses (name taken) is dropped; a task or note
	 * pointing at an unknown folder loses the folder and goes out again on the next sync.
	 */
	@Test
	public void refusedAddsAreMendedAsTheCodesSay() {
		for (int i = 0; i < 4; i++)
			add(KINDS[i], "{name:'dup'}");
		sync();
		for (Uri uri : NAMED)
			DataFixture.named(uri, RandomIds.nextRandomLong(), "Dup", 0);
		Task t = DataFixture.task("lost");
		// Folder 999 exists neither locally nor on the server.
		t.folder = 999L;
		DataFixture.insert(t);
		addNote("lost note", 999L);
		sync();
		for (Uri uri : NAMED)
			assertEquals("dup", col(uri, "name", null));
		// After the refusal, the local task and note still waiting to go out have lost their
		// folder.
		assertEquals("0 0", col(TasksContract.contentUri, "folder", "localadded=1") + " "
				+ col(NotebookTable.contentUri, "folder", "localadded=1"));
		// A further sync sends them without a folder, and the server accepts them.
		sync();
		assertEquals("lost lost note", server("tasks", "title") + " " + server("notes", "title"));
	}

	/** Sending a completed repeating task fetches again, which brings its next occurrence. */
	@Test
	public void completedRepeatingTaskBringsTheNextOne() {
		long due = DataFixture.day(0);
		add("tasks", "{title:'daily',repeat:'FREQ=DAILY',duedate:" + due + "}");
		sync();
		ContentValues v = new ContentValues();
		// Every task is marked completed, and only one exists.
		v.put("completed", DataFixture.daysAgo(0));
		resolver.update(TasksContract.contentUri, v, null, null);
		sync();
		// The original keeps due date due, and its next occurrence is due + 86400, one day later
		// in seconds.
		assertEquals(due + "," + (due + 86400), col(TasksContract.contentUri, "duedate", "title='daily'"));
		// Only the new occurrence is incomplete.
		assertEquals("" + (due + 86400), col(TasksContract.contentUri, "duedate", "completed=0"));
	}

	/** A new top-level task without a server id (0) is sent and becomes nobody's parent. */
	@Test
	public void newTaskWithoutServerIdIsNobodysParent() {
		add("tasks", "{title:'old'}");
		sync();
		Task t = DataFixture.task("new");
		// A server id of 0 is inserted as the id, not replaced with a random one.
		t.id = 0L;
		DataFixture.insert(t);
		sync();
		assertEquals("old,new", server("tasks", "title"));
		// Locally both tasks are top-level, so no row takes the new task's id 0 as its parent.
		assertEquals("new,old", col(TasksContract.contentUri, "title", "parent=0"));
	}

	/** A local edit goes out even when the server changed too (so the sync pulls); a goal the server no longer holds is dropped when deleted. */
	@Test
	public void localEditsAndDeletesSurviveServerChanges() {
		for (String kind : KINDS)
			add(kind, "{name:'a'}");
		sync();
		for (int i = 0; i < 4; i++) {
			rename(NAMED[i], "name", "a", "a2");
			// The server also gains "b" of each kind, so this sync has to pull as well as send.
			add(KINDS[i], "{name:'b'}");
		}
		ContentValues gone = new ContentValues();
		gone.put("serverid", 999999);
		gone.put("name", "gone");
		gone.put("account", "a@x");
		// Goes in through the sync-adapter URI, so the goal looks server-known with serverid
		// 999999, which the server does not hold.
		resolver.insert(ToodledoSyncAdapter.addSyncAdapterParam(GoalTable.contentUri), gone);
		// The local delete only flags it, and the sync then drops it even though the server has no
		// such goal.
		resolver.delete(GoalTable.contentUri, "name='gone'", null);
		add("tasks", "{title:'after'}");
		sync();
		for (String kind : KINDS)
			assertEquals(kind, "a2,b", server(kind, "name"));
		assertEquals("a2,b", col(GoalTable.contentUri, "name", null));
		assertEquals("after", col(TasksContract.contentUri, "title", null));
	}

	/** A failed sync's notification stays up (here the service answers 503); the next good sync clears it. */
	@Test
	public void failureNotificationStays() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		service.stop();
		// A plain HttpServer on the same port answers 503 to every request while the service is
		// stopped.
		HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		down.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
		down.start();
		sync();
		down.stop(0);
		service = TaskService.start(PORT);
		assertTrue(shadowOf(nm).getNotification(98) != null);
		// The restarted service is given a token it has issued, so the next sync is accepted.
		accounts.setAuthToken(account, TYPE, service.issueToken());
		sync();
		// The good sync clears the failure notification.
		assertEquals(0, shadowOf(nm).size());
	}

	/** Endpoints join the API base and the path with one slash. */
	@Test
	public void endpointsHaveOneSlash() {
		// buildAuthUrl's result must start with the base URL followed by one slash and the path.
		assertTrue(new ToodledoClient(new HttpTransport(), 164).buildAuthUrl("s").startsWith(service.baseUrl() + "/3/account/authorize.php?"));
	}
}
