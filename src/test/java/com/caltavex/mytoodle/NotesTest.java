/*
 * Drives the notes screens through Robolectric as a user would and checks both what they show and
 * the rows the provider stores. setUp gives every test one account with a cached token, the folder
 * field turned on, two folders and three notes inserted as if from sync, so they start with no
 * local flags. list and editor build the activities, and settle waits for frames and for the
 * background notes loader. titles, headers and row read back the list and the stored note.
 * realSpinners makes spinners report a selection only on layout for the whole class, and
 * shadowSpinners restores the default afterwards.
 */
package com.caltavex.mytoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltavex.mytoodle.adapters.NotebookAdapter;
import com.caltavex.mytoodle.provider.FolderTable;
import com.caltavex.mytoodle.provider.NotebookTable;
import com.caltavex.mytoodle.provider.NotebookWrapper;
import com.caltavex.mytoodle.toodledo.model.Notebook;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The notes jobs as a user drives them: the list (by Main view or folder, sorted, searched) and
 * the editor (new note, title, body, folder, links, delete). Folders Alpha (11) and Beta (12);
 * notes from the server: banana (Alpha, added 5 days ago, text "yellow"), apple (Beta, added
 * yesterday, text with a link), cherry (no folder, added 10 days ago).
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	/**
	 * Intent extra naming the notes view, such as Main or Folder.
	 */
	private static final String VIEWBY = "com.caltavex.mytoodle.viewby";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * URI of the apple note, kept from setUp for the edit and delete tests.
	 */
	private Uri apple;

	@BeforeClass
	public static void realSpinners() {
		// spinners report a selection when laid out, as on a device, not on every setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void shadowSpinners() {
		// Cleared after the class so later test classes get Robolectric's default spinner
		// behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Before
	public void setUp() {
		Account account = new Account("a@x", "com.caltavex.mytoodle");
		AccountManager am = AccountManager.get(app);
		am.addAccountExplicitly(account, "refresh", null);
		// A cached token for the account, the one TokenAuthenticator.getAccessToken peeks at.
		am.setAuthToken(account, "com.caltavex.mytoodle", "token");
		// as the task list sets them on launch: the folder field is in use
		PreferenceManager.setDefaultValues(app, R.xml.account_preferences_fields_used, true);
		DataFixture.named(FolderTable.contentUri, 11, "Alpha", 1);
		DataFixture.named(FolderTable.contentUri, 12, "Beta", 2);
		note("banana", 11, 5, "yellow");
		apple = note("apple", 12, 1, "red http://example.com/x");
		// cherry gets folder 0, and it is the note the No Folder entry shows in the tests below.
		note("cherry", 0, 10, "");
	}

	private Uri note(String title, long folder, int addedDaysAgo, String text) {
		Notebook n = new Notebook();
		n.id = RandomIds.nextRandomLong();
		n.title = title;
		n.folder = folder;
		n.text = text;
		n.added = n.modified = DataFixture.daysAgo(addedDaysAgo);
		// caller_is_syncadapter=true marks the insert as coming from sync, so the row starts with
		// localadded, localupdated and localdeleted at 0, shown by row as 000.
		Uri fromSync = NotebookTable.contentUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
		return DataFixture.resolver().insert(fromSync, new NotebookWrapper("a@x", n).toContentValues());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** title|text|folder|localadded localupdated localdeleted|account of the first row found */
	private static String row(String where, String... args) {
		Cursor c = DataFixture.resolver().query(NotebookTable.contentUri,
				new String[] {"title", "text", "folder", "localadded", "localupdated", "localdeleted", "account"}, where, args, null);
		// Example: a new local note gives durian||12|100|a@x, the three flags run together as 1,
		// 0, 0; no match gives none.
		String s = c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getLong(2) + "|" + c.getInt(3)
				+ c.getInt(4) + c.getInt(5) + "|" + c.getString(6) : "none";
		c.close();
		return s;
	}

	private String row(Uri note) {
		// Finds the note by the last segment of its URI, the row's _id.
		return row("_id=" + note.getLastPathSegment());
	}

	private ActivityController<NotebookListActivity> list(Intent intent) {
		ActivityController<NotebookListActivity> c = Robolectric.buildActivity(NotebookListActivity.class, intent).setup();
		// setup runs the lifecycle up to resume; settle then waits for the loader so the list has
		// rows.
		settle(c.get());
		return c;
	}

	private ActivityController<NotebookListActivity> list(String viewBy) {
		return list(new Intent(app, NotebookListActivity.class).putExtra(VIEWBY, viewBy));
	}

	private NotebookEditActivity editor(Intent intent) {
		// Whatever class the intent named, it is pointed at the editor.
		NotebookEditActivity e = Robolectric.buildActivity(NotebookEditActivity.class, intent.setClass(app, NotebookEditActivity.class))
				.setup().get();
		idle();
		return e;
	}

	/**
	 * Lets the list settle: frames drawn (a spinner reports its selection then) and the notes
	 * loader, which queries on a background thread, delivered.
	 */
	private static void settle(NotebookListActivity a) {
		LoaderManager loaders = a.getSupportFragmentManager().findFragmentById(R.id.list).getLoaderManager();
		// Up to 500 rounds of 20 ms looper time plus a 5 ms real pause, leaving early once no
		// loader runs; if loading never ends it simply returns.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (!loaders.hasRunningLoaders())
				return;
			LockSupport.parkNanos(5_000_000);
		}
	}

	private static StickyListHeadersListView listView(NotebookListActivity a) {
		// Settling first means the adapter holds the loader's latest cursor.
		settle(a);
		return a.findViewById(android.R.id.list);
	}

	/** The titles the list shows, in order, e.g. "apple,banana". */
	private static String titles(NotebookListActivity a) {
		NotebookAdapter adapter = (NotebookAdapter) listView(a).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is the cursor moved to that row.
			Cursor c = (Cursor) adapter.getItem(i);
			titles.add(c.getString(c.getColumnIndex("title")));
		}
		return String.join(",", titles);
	}

	/** The section headers over the list with their counts, e.g. "Alpha 1,Beta 1". */
	private static String headers(NotebookListActivity a) {
		StickyListHeadersListView list = listView(a);
		NotebookAdapter adapter = (NotebookAdapter) list.getAdapter();
		List<String> headers = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View h = adapter.getHeaderView(i, null, list);
			String header = ((TextView) h.findViewById(R.id.text)).getText() + " " + ((TextView) h.findViewById(R.id.count)).getText();
			// Every row asks for its section header, so a header repeats; only its first
			// appearance is kept, in list order.
			if (!headers.contains(header))
				headers.add(header);
		}
		return String.join(",", headers);
	}

	private static Spinner spinner(NotebookListActivity a) {
		return a.findViewById(R.id.actionbar_spinner);
	}

	/** Taps the drawer row at a flat position (0 account, 1 Tasks, 2 Notes; expanded children follow their group). */
	private static void drawer(BaseToolbarActivity a, int position) {
		ExpandableListView drawer = a.findViewById(R.id.left_drawer);
		// Clicks the flat position with the row's own id, as a user tap on that row would.
		drawer.performItemClick(null, position, drawer.getItemIdAtPosition(position));
		idle();
	}

	private static void tap(View v) {
		// A down then an up at the same point with no movement, which the view takes as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void drawerNotesOpensTheListByMainOrFolder() {
		// the task list's drawer: Notes > Folder (not resumed: its sync status listener needs the platform's content service)
		TaskListActivity tasks = Robolectric.buildActivity(TaskListActivity.class).create().start().postCreate(null).get();
		// Position 2 expands Notes and its children follow it, so position 4 is its second child,
		// Folder.
		drawer(tasks, 2);
		drawer(tasks, 4);
		Intent opened = shadowOf(tasks).getNextStartedActivity();
		assertEquals("Folder", opened.getStringExtra(VIEWBY));
		// Choosing from the drawer starts the notes list and finishes the task list.
		assertTrue(tasks.isFinishing());
		NotebookListActivity notes = list(opened).get();
		// The folder view's first spinner entry is All Pages, showing every note.
		assertEquals("All Pages", spinner(notes).getSelectedItem().toString());
		assertEquals("apple,banana,cherry", titles(notes));
		// Entry 1 is Alpha, holding only banana; entry 3 is No Folder, holding cherry.
		spinner(notes).setSelection(1);
		assertEquals("banana", titles(notes));
		spinner(notes).setSelection(3);
		assertEquals("No Folder", spinner(notes).getSelectedItem().toString());
		assertEquals("cherry", titles(notes));

		// the notes list's own drawer: Notes > Main, then its recently added notes
		drawer(notes, 2);
		drawer(notes, 3);
		assertEquals("All Notes", spinner(notes).getSelectedItem().toString());
		assertEquals("apple,banana,cherry", titles(notes));
		// Main's entry 1 keeps recently added notes: apple (1 day) and banana (5 days), but not
		// cherry (10 days).
		spinner(notes).setSelection(1);
		assertEquals("apple,banana", titles(notes));

		// a tap opens the note
		StickyListHeadersListView list = listView(notes);
		// Position 0 is apple in the default alphabetical order; the tap starts an edit of its
		// URI.
		list.getWrappedList().performItemClick(null, 0, list.getAdapter().getItemId(0));
		Intent edit = shadowOf(notes).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(apple, edit.getData());

		// Tasks > Main goes back to the task list
		drawer(notes, 1);
		drawer(notes, 2);
		assertEquals(TaskListActivity.class.getName(), shadowOf(notes).getNextStartedActivity().getComponent().getClassName());
		// The area state preference records that the tasks side is now active.
		assertEquals("tasks", StatePreferences.getStatePreferences(app).getString("area", null));
	}

	/** Opens the sort screen from the list's menu, shows what it holds, picks a sort and goes back. */
	private String sortBy(ActivityController<NotebookListActivity> list, int position, boolean reverse) {
		// The menu starts the sort screen, which is built here from the captured intent while the
		// list is stopped, as it would be underneath.
		shadowOf(list.get()).clickMenuItem(R.id.menu_sort);
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		list.pause().stop();
		ActivityController<SortNotesPreferenceActivity> c = Robolectric.buildActivity(SortNotesPreferenceActivity.class, intent).setup();
		Spinner sort = c.get().findViewById(R.id.notebookSortCriterion);
		CheckBox reversed = c.get().findViewById(R.id.reverse);
		String shown = sort.getSelectedItem() + (reversed.isChecked() ? " reversed" : "");
		sort.setSelection(position);
		reversed.setChecked(reverse);
		// Up finishes the sort screen; restarting the list brings the new sort into effect, as the
		// following assertions check.
		shadowOf(c.get()).clickMenuItem(android.R.id.home);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		list.restart().start().resume();
		// Returns what the sort screen showed on arrival, which is the sort in effect before this
		// call.
		return shown;
	}

	@Test
	public void sortScreenOrdersAndSectionsTheList() {
		ActivityController<NotebookListActivity> main = list("Main");
		// The default sort is alphabetical, in a single section holding all three notes.
		assertEquals("Alphabetical 3", headers(main.get()));
		// Each sortBy returns the choice made by the call before it, so the expected string always
		// names the previous sort.
		assertEquals("Alphabetical", sortBy(main, 1, false));
		// dates sort newest first unless reversed
		assertEquals("apple,banana,cherry", titles(main.get()));
		assertEquals("Date Added", sortBy(main, 1, true));
		// Reversed gives oldest first: cherry 10 days, banana 5, apple 1.
		assertEquals("cherry,banana,apple", titles(main.get()));
		assertEquals("Date Added reversed", sortBy(main, 3, false));
		// by folder order, one section a folder, notes without one last
		assertEquals("banana,apple,cherry", titles(main.get()));
		// Alpha with ord 1 comes before Beta with ord 2, each holding one note, and cherry follows
		// under No Folder.
		assertEquals("Alpha 1,Beta 1,No Folder 1", headers(main.get()));
	}

	@Test
	public void searchMatchesTitleOrText() {
		// The query has spaces around it; the header shows it trimmed, as Search: y.
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, NotebookListActivity.class).putExtra(SearchManager.QUERY, " y ");
		NotebookListActivity found = list(search).get();
		// banana by its text "yellow", cherry by its title
		assertEquals("banana,cherry", titles(found));
		TextView header = found.findViewById(R.id.search_header);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("Search: y", header.getText().toString());
	}

	@Test
	public void newNoteIsTypedAndSavedAsALocalAdd() {
		NotebookListActivity notes = list("Folder").get();
		// Entry 2 of the folder view is Beta, id 12, which the add button passes on as
		// SELECTEDFOLDER.
		spinner(notes).setSelection(2);
		settle(notes);
		notes.findViewById(R.id.add_floating_button).performClick();
		Intent add = shadowOf(notes).getNextStartedActivity();
		assertEquals(12, add.getLongExtra("SELECTEDFOLDER", 0));
		// the manifest sends an insert of the provider's note type to the editor
		add.setDataAndType(add.getData(), DataFixture.resolver().getType(add.getData()));
		// Resolving the intent with the provider's MIME type checks that the manifest routes this
		// insert to NotebookEditActivity.
		assertEquals(NotebookEditActivity.class.getName(), app.getPackageManager().resolveActivity(add, 0).activityInfo.name);

		// no title: not saved; cancel closes the editor
		NotebookEditActivity editor = editor(new Intent(add));
		EditText title = editor.findViewById(R.id.notebook_title);
		editor.findViewById(R.id.donebar_done).performClick();
		// Done with an empty title only sets an error on the field.
		assertEquals("Title cannot be empty.", title.getError().toString());
		editor.findViewById(R.id.donebar_cancel).performClick();
		assertTrue(editor.isFinishing());
		assertEquals("none", row("title=''"));

		// A fresh editor from a copy of the same intent, since the first one has finished.
		editor = editor(new Intent(add));
		// The folder spinner starts on the folder given by SELECTEDFOLDER.
		assertEquals("Beta", ((Spinner) editor.findViewById(R.id.notebook_edit_spinner_folder)).getSelectedItem().toString());
		title = editor.findViewById(R.id.notebook_title);
		title.setText("durian");
		editor.findViewById(R.id.donebar_done).performClick();
		idle();
		// Saved as a local add, flags 100, in folder 12, under the account from setUp.
		assertEquals("durian||12|100|a@x", row("title=?", "durian"));
		// After saving, the edit mode is empty again.
		assertEquals("", editor.getEditMode());
		// moved in the same editor: the chosen folder is saved
		((Spinner) editor.findViewById(R.id.notebook_edit_spinner_folder)).setSelection(1);
		idle();
		// Moving the note also sets localupdated: flags 110, folder 11.
		assertEquals("durian||11|110|a@x", row("title=?", "durian"));
	}

	@Test
	public void titleBodyAndFolderAreEditedAndSaved() {
		NotebookEditActivity editor = editor(new Intent(Intent.ACTION_EDIT, apple));
		EditText title = editor.findViewById(R.id.notebook_title);
		assertEquals("apple", title.getText().toString());
		assertEquals("opening changes nothing", "apple|red http://example.com/x|12|000|a@x", row(apple));

		tap(title);
		// A tap on the title enters Edit Title mode before typing.
		assertEquals("Edit Title", editor.getEditMode());
		title.setText("apricot");
		editor.findViewById(R.id.donebar_done).performClick();
		idle();
		// Saving a synced note marks it only as locally updated: 010.
		assertEquals("apricot|red http://example.com/x|12|010|a@x", row(apple));

		// a tap on the body opens it in the note dialog
		tap(editor.findViewById(R.id.webview));
		// Idles long enough for the dialog that the tap opens to be added under the tag dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog");
		EditText body = dialog.getDialog().findViewById(R.id.note_text);
		assertEquals("red http://example.com/x", body.getText().toString());
		body.setText("see http://example.com/y now");
		dialog.getDialog().findViewById(R.id.button_set).performClick();
		idle();
		assertEquals("apricot|see http://example.com/y now|12|010|a@x", row(apple));
		// The WebView shows the body as HTML passed to loadDataWithBaseURL, with the URL turned
		// into a link.
		String shown = shadowOf((WebView) editor.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(shown, shown.contains("see <a magic target=\"_blank\" href=\"http://example.com/y\">http://example.com/y</a> now"));

		((Spinner) editor.findViewById(R.id.notebook_edit_spinner_folder)).setSelection(1);
		idle();
		// Only the folder changes, to 11; the flags stay 010.
		assertEquals("apricot|see http://example.com/y now|11|010|a@x", row(apple));
	}

	@Test
	public void linkInTheBodyOpensAViewIntentAndDeleteHidesTheNote() {
		NotebookEditActivity editor = editor(new Intent(Intent.ACTION_EDIT, apple));
		WebView body = editor.findViewById(R.id.webview);
		// the link's click cancels the tap that came with it: no note dialog
		tap(body);
		// Returning true keeps the link out of the WebView; it leaves through a view intent
		// instead.
		assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://example.com/x"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent view = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.com/x"), view.getData());
		assertNull(editor.getSupportFragmentManager().findFragmentByTag("dialog"));

		// The delete menu item asks for confirmation; the dialog's positive button confirms it.
		shadowOf(editor).clickMenuItem(R.id.menu_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(editor.isFinishing());
		// known to the server: kept for the sync to delete, gone from the list
		assertEquals("apple|red http://example.com/x|12|001|a@x", row(apple));
		// A list opened afterwards leaves out the deleted apple.
		assertEquals("banana,cherry", titles(list("Main").get()));
	}

	@Test
	public void newNoteKeepsTheChosenAccountAndTheTitleTypedAfterTheBodyWasSet() {
		// A second account gives the editor's account spinner a b@x entry to choose.
		AccountManager.get(app).addAccountExplicitly(new Account("b@x", "com.caltavex.mytoodle"), "refresh", null);
		NotebookEditFragment.setPendingFolder(0); // an editor left open by another test leaves its folder pending
		NotebookEditActivity editor = editor(new Intent(Intent.ACTION_INSERT, NotebookTable.contentUri));
		Spinner account = editor.findViewById(R.id.spinner_account);
		// Selects b@x by matching the spinner's items rather than by a fixed position.
		for (int i = 0; i < account.getCount(); i++)
			if ("b@x".equals(account.getItemAtPosition(i)))
				account.setSelection(i);
		idle();
		EditText title = editor.findViewById(R.id.notebook_title);
		title.setText("fig");
		// The title is typed but not saved before the body dialog opens.
		tap(editor.findViewById(R.id.webview));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog");
		((EditText) dialog.getDialog().findViewById(R.id.note_text)).setText("sweet");
		dialog.getDialog().findViewById(R.id.button_set).performClick();
		idle();
		// Setting the body saves the new note under b@x with the title typed so far: flags 100,
		// folder 0.
		assertEquals("fig|sweet|0|100|b@x", row("title=?", "fig"));
		title.setText("figs");
		// Tapping the title again keeps the text typed since, rather than reloading the saved fig.
		tap(title);
		assertEquals("figs", title.getText().toString());
		editor.findViewById(R.id.donebar_done).performClick();
		idle();
		// Looked up by its text because the title changed; the flags are now 110.
		assertEquals("figs|sweet|0|110|b@x", row("text=?", "sweet"));
	}

	@Test
	public void noteOfTheSecondAccountKeepsItsFolderWhenEdited() {
		AccountManager.get(app).addAccountExplicitly(new Account("b@x", "com.caltavex.mytoodle"), "refresh", null);
		DataFixture.named(FolderTable.contentUri, 31, "Gamma", 3);
		ContentValues b = new ContentValues();
		b.put("account", "b@x");
		// Moves folder Gamma to account b@x, so it belongs to the second account alone.
		DataFixture.resolver().update(FolderTable.contentUri, b, "serverid=31", null);
		Notebook n = new Notebook();
		n.id = RandomIds.nextRandomLong();
		n.title = "kiwi";
		n.folder = 31L;
		// kiwi is inserted as if from sync, under b@x, in Gamma.
		Uri kiwi = DataFixture.resolver().insert(NotebookTable.contentUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(),
				new NotebookWrapper("b@x", n).toContentValues());
		NotebookEditFragment.setPendingFolder(0); // an editor left open by another test leaves its folder pending
		NotebookEditActivity editor = editor(new Intent(Intent.ACTION_EDIT, kiwi));
		// Gamma, a folder of b@x only, is selected for kiwi.
		assertEquals("Gamma", ((Spinner) editor.findViewById(R.id.notebook_edit_spinner_folder)).getSelectedItem().toString());
		EditText title = editor.findViewById(R.id.notebook_title);
		tap(title);
		title.setText("kiwis");
		editor.findViewById(R.id.donebar_done).performClick();
		idle();
		// After saving, folder 31 is kept and the note is marked updated, 010.
		assertEquals("kiwis||31|010|b@x", row(kiwi));
	}

	@Test
	public void listTakesATitleSizeChangedWhileItIsOpen() {
		NotebookListActivity notes = list("Main").get();
		// The collections run before the preference changes, so the list must still react after
		// them.
		for (int i = 0; i < 3; i++)
			System.gc();
		// commit writes the size at once, stored as the string 30.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_display_title_size", "30").commit();
		StickyListHeadersListView list = listView(notes);
		TextView title = list.getAdapter().getView(0, null, list.getWrappedList()).findViewById(R.id.notebook_title);
		// A newly made row's title uses 30 as its text size, within 0.01.
		assertEquals(30, title.getTextSize(), 0.01);
	}
}
