/*
 * Drives TaskListActivity under Robolectric over the tasks DataFixture inserts, with an account
 * present and onboarding turned off before each test. Each test opens the activity with open,
 * which builds it through setup and then calls settle so that list loading and posted work finish
 * before anything is read. The helpers read the list from its laid-out child views, act on it the
 * way a user does (drawer, spinner, context menu, pull), and check the result in the provider. The
 * controller field holds only the latest activity, so a test destroys it before it opens another.
 */
package com.caltavex.mytoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.caltavex.mytoodle.onboarding.OnboardingActivity;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The task list as a user drives it, over DataFixture's tasks (account a@x). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = SyncStatusShadow.class)
public class TaskListActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open to the newest activity's controller; tests pause, stop and destroy that activity
	 * through it before opening again or changing what its start depends on.
	 */
	private ActivityController<TaskListActivity> controller;

	/**
	 * Runs before each test: an account of the app's type with a refresh token stands for a
	 * signed-in user, and firstsync set to false keeps the onboarding pages from starting
	 * (firstRunShowsTheOnboardingPages removes it to get them).
	 */
	@Before
	public void signedIn() throws Exception {
		// Android's spinner tells its listener of a selection at layout, not at once as Robolectric's does
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		DataFixture.resetBadgeCounter();
		// The account name is the same one the fixture's rows carry, so the list finds them.
		AccountManager.get(app).addAccountExplicitly(new Account("a@x", "com.caltavex.mytoodle"), "refresh", null);
		StatePreferences.getStatePreferences(app).edit().putBoolean("firstsync", false).commit();
		// Inserted last, after the badge counter reset and the account exist.
		DataFixture.insertAll();
	}

	@After
	public void tearDown() {
		// Cleared so the real spinner behaviour does not carry into test classes run later in the
		// same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Drains the main looper nine times, with a 25 ms sleep after each of the first eight. The
	 * sleeps give work running on other threads time to post its results, and the next pass runs
	 * those results and whatever they post in turn, for a total wait of about 200 ms. An
	 * interrupted sleep fails the test.
	 */
	static void settle() {
		for (int i = 0; i < 8; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	private TaskListActivity open(Intent intent) {
		// setup takes the activity through create, start, postCreate, resume and visible, so it is
		// laid out before settle lets its list fill.
		controller = Robolectric.buildActivity(TaskListActivity.class, intent).setup();
		settle();
		return controller.get();
	}

	private TaskListActivity open() {
		// A plain intent with no action or extras, so the activity opens on whatever view and
		// filter it remembers.
		return open(new Intent(app, TaskListActivity.class));
	}

	/** What the list shows, top to bottom: "[header]" for a section header, then the rows' titles. */
	static String shown(TaskListActivity list) {
		// Reads the list's child views rather than its adapter, so only rows that are laid out
		// count; the tall screen qualifiers in @Config leave room for every fixture row.
		ViewGroup rows = ((TaskListFragment) list.getSupportFragmentManager().findFragmentById(R.id.list))
				.getListView().getWrappedList();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// One row may hold both a header and a title, and the header is written first; isShown
			// skips whichever of the two the row hides.
			TextView header = row.findViewById(R.id.text);
			if (header != null && header.isShown())
				out.add("[" + header.getText() + "]");
			TextView title = row.findViewById(R.id.notebook_title);
			if (title != null && title.isShown())
				out.add(title.getText().toString());
		}
		// For example "[Importance Level: 11],a,[Importance Level: 6],b,[Importance Level: 2],a1"
		// for the default list.
		return String.join(",", out);
	}

	/** A click on a drawer group (child -1) or on a child of it, its group opened first. */
	private void clickDrawer(TaskListActivity list, int group, int child) {
		ExpandableListView drawer = list.findViewById(R.id.left_drawer);
		// A child has a flat position and a view only while its group is expanded, so the group is
		// opened and laid out first.
		if (child >= 0) {
			drawer.expandGroup(group);
			settle();
		}
		// The packed position becomes an index in the flat list. For example, with group 0
		// collapsed, child 2 of group 1 is at flat 4 (group 0, group 1, then children 0 to 2).
		// getChildAt needs that index less the first visible position, because the list only holds
		// views for visible rows.
		int flat = drawer.getFlatListPosition(child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child));
		// Goes through the drawer's item click listener with the view, position and id, as a tap
		// does.
		drawer.performItemClick(drawer.getChildAt(flat - drawer.getFirstVisiblePosition()), flat, drawer.getItemIdAtPosition(flat));
		settle();
	}

	/** The drawer's entry of the Tasks group with that name, clicked. */
	private void pickViewBy(TaskListActivity list, String name) {
		ExpandableListView drawer = list.findViewById(R.id.left_drawer);
		// Group 1 is the drawer group whose children are the view-by names listed in
		// listShowsTheChosenViewAndFilterInSectionsWithBadges; a name that is not found fails the
		// test instead of clicking nothing.
		for (int i = 0; i < drawer.getExpandableListAdapter().getChildrenCount(1); i++) {
			if (drawer.getExpandableListAdapter().getChild(1, i).toString().equals(name)) {
				clickDrawer(list, 1, i);
				return;
			}
		}
		throw new AssertionError("no view by " + name);
	}

	/** The toolbar spinner's filter with that name, picked. */
	private void pickFilter(TaskListActivity list, String name) {
		Spinner spinner = list.findViewById(R.id.actionbar_spinner);
		SpinnerAdapter filters = spinner.getAdapter();
		for (int i = 0; i < filters.getCount(); i++) {
			if (filters.getItem(i).toString().equals(name)) {
				// With the real-spinner property set, the listener hears of this only at layout,
				// so settle has to follow before the list shows the filter.
				spinner.setSelection(i);
				settle();
				return;
			}
		}
		throw new AssertionError("no filter " + name);
	}

	private static String badge(Spinner spinner, int position) {
		// Builds a fresh drop-down row for that position and reads its badge text; for Home under
		// the Context view this is "1/2".
		return ((TextView) spinner.getAdapter().getDropDownView(position, null, spinner).findViewById(R.id.badge)).getText().toString();
	}

	@Test
	public void startLeadsToSignInWithoutAnAccountAndToTheListWithOne() {
		// These two preferences choose what the second and third meta slots show, so row a reads
		// "3 Top Priority|Beta|Home": slot 1, then its folder, then its context.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_meta_field_2", "Folder")
				.putString("preference_meta_field_3", "Context").commit();
		TaskListActivity list = open();
		assertFalse(list.isFinishing());
		// With no view or sort chosen, the rows come in importance sections, highest first.
		assertEquals("[Importance Level: 11],a,[Importance Level: 6],b,[Importance Level: 2],a1", shown(list));
		assertEquals("3 Top Priority|Beta|Home", meta(row(list, "a")));
		assertEquals("Due Tomorrow|Alpha|Work", meta(row(list, "b")));
		// a sync that fails for want of a valid token sends the user to sign in
		app.sendBroadcast(new Intent("com.caltavex.mytoodle.SYNC_FAILED"));
		settle();
		// The failed sync leaves the list in place and starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Destroyed before the account is removed, so that the next open starts without an
		// account.
		controller.pause().stop().destroy();

		AccountManager.get(app).removeAccountExplicitly(new Account("a@x", "com.caltavex.mytoodle"));
		TaskListActivity signedOut = open();
		// With no account, the list finishes at once and starts MainActivity instead.
		assertTrue(signedOut.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** A row's three meta slots, as shown. */
	static String meta(View row) {
		// A hidden slot is written as "-" so each value stays in its position, e.g. "Due
		// Tomorrow|Alpha|Work".
		int[] slots = { R.id.meta1, R.id.meta2, R.id.meta3 };
		List<String> out = new ArrayList<>();
		for (int slot : slots) {
			TextView t = row.findViewById(slot);
			out.add(t.isShown() ? t.getText().toString() : "-");
		}
		return String.join("|", out);
	}

	@Test
	public void listShowsTheChosenViewAndFilterInSectionsWithBadges() {
		TaskListActivity list = open();
		ExpandableListView drawer = list.findViewById(R.id.left_drawer);
		List<String> groups = new ArrayList<>();
		for (int i = 0; i < drawer.getExpandableListAdapter().getChildrenCount(1); i++)
			groups.add(drawer.getExpandableListAdapter().getChild(1, i).toString());
		// The seven view-bys the drawer offers, in drawer order.
		assertEquals("Main,Context,Due-Date,Tag,Folder,Priority,Saved Search", String.join(",", groups));
		pickViewBy(list, "Context");
		pickFilter(list, "Home");
		// Context view, Home filter: only a carries the Home context.
		assertEquals("[Importance Level: 11],a", shown(list));
		Spinner spinner = list.findViewById(R.id.actionbar_spinner);
		assertEquals("1/2", badge(spinner, spinner.getSelectedItemPosition()));

		// the choice is remembered at the next start, sorted as that view's sort settings say
		controller.pause().stop().destroy();
		// The sortby extra changes the sort for this start; the view and filter come from what the
		// previous start stored.
		list = open(new Intent(app, TaskListActivity.class).putExtra("com.caltavex.mytoodle.sortby", "Due Date"));
		assertEquals("Home", ((Spinner) list.findViewById(R.id.actionbar_spinner)).getSelectedItem().toString());
		// Under the Due Date sort the section header turns into a's due day.
		assertEquals("[Due Today],a", shown(list));
	}

	/** The row showing that title. */
	static View row(TaskListActivity list, String title) {
		// Goes through the laid-out rows as shown does and returns the first whose title is
		// visible and equal; if none is, the message includes the whole list as shown.
		ViewGroup rows = ((TaskListFragment) list.getSupportFragmentManager().findFragmentById(R.id.list))
				.getListView().getWrappedList();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = rows.getChildAt(i).findViewById(R.id.notebook_title);
			if (t != null && t.isShown() && t.getText().toString().equals(title))
				return rows.getChildAt(i);
		}
		throw new AssertionError("no row " + title + " in " + shown(list));
	}

	/** A column of the task with that title, as the provider has it. */
	static String stored(String title, String column) {
		// Looks up by exact title and reads the first row the cursor returns, so after a clone
		// (two rows titled a) it reads whichever comes first. A title with no row fails, with the
		// title as the message; the cursor is closed in finally even when that assertion throws.
		Cursor c = DataFixture.resolver().query(TasksContract.contentUri, null, "title=?", new String[] { title }, null);
		try {
			assertTrue(title, c.moveToFirst());
			return c.getString(c.getColumnIndex(column));
		} finally {
			c.close();
		}
	}

	/** Pull to refresh: the list reloads 800 ms later. */
	private void pull(TaskListActivity list) {
		((SwipeRefreshLayout) list.findViewById(R.id.swipe_container)).setRefreshing(false);
		((TaskListFragment) list.getSupportFragmentManager().findFragmentById(R.id.list)).onRefresh();
		// The refresh is said to reload after 800 ms, so advancing the looper clock by 900 ms
		// passes that delay, and settle then lets the reload's queries finish.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		settle();
	}

	@Test
	public void completeAndStarFromARow() {
		// a2 is made a weekly-repeating subtask of a, next to a's existing subtask a1.
		Task t = DataFixture.task("a2");
		t.parent = DataFixture.a;
		t.repeat = "FREQ=WEEKLY";
		DataFixture.insert(t);
		TaskListActivity list = open();

		// Clicking the checkbox writes to the provider at once; the asserts that follow read the
		// stored completed time.
		row(list, "a").findViewById(R.id.checkbox_complete).performClick();
		assertTrue(Long.parseLong(stored("a", "completed")) > 0);
		// its non-repeating subtask is completed with it, the repeating one is not
		assertTrue(Long.parseLong(stored("a1", "completed")) > 0);
		assertEquals("0", stored("a2", "completed"));
		// the row stays, struck through, until the list reloads
		assertTrue(shown(list).startsWith("[Importance Level: 11],a,"));
		pull(list);
		// After the reload a and a1 are gone, and a2 stays with a section of its own (importance
		// 3).
		assertEquals("[Importance Level: 6],b,[Importance Level: 3],a2", shown(list));

		// Captured before the star so the next check can show that starring moves modified
		// forward.
		String modified = stored("b", "modified");
		row(list, "b").findViewById(R.id.checkbox_star).performClick();
		assertEquals("1", stored("b", "star"));
		assertTrue(Long.parseLong(stored("b", "modified")) > Long.parseLong(modified));
		// Looked up again after the click, since the rows are re-read from the laid-out list.
		assertTrue(((CheckBox) row(list, "b").findViewById(R.id.checkbox_star)).isChecked());
	}

	/** Long press on a row: the row menu's entries as shown, and the entry with that title chosen. */
	private String rowMenu(TaskListActivity list, String title, String choice) {
		// The context menu appears as an AlertDialog, which is why getLatestDialog finds it. Every
		// entry's text is recorded; the entry equal to choice is clicked, and when none matches
		// the dialog is dismissed, so passing a choice that is not in the menu only reads it.
		// Returns the entries joined by commas, e.g. "Delete,Clone".
		row(list, title).showContextMenu();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		List<String> shownItems = new ArrayList<>();
		int chosen = -1;
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			shownItems.add(items.getAdapter().getItem(i).toString());
			if (shownItems.get(i).equals(choice))
				chosen = i;
		}
		if (chosen >= 0)
			shadowOf(items).performItemClick(chosen);
		else
			menu.dismiss();
		settle();
		return String.join(",", shownItems);
	}

	@Test
	public void rowMenuDeletesAndClonesAndWithProAddsAndPromotesSubtasks() {
		TaskListActivity list = open();
		assertEquals("Delete,Clone", rowMenu(list, "a", "Clone"));
		// the copy comes with its subtask
		assertEquals("a,a,a1,a1", DataFixture.titles(TasksContract.contentUri, "title LIKE 'a%'", null, "title"));

		// Delete asks for confirmation in a second dialog, which the next line confirms.
		rowMenu(list, "b", "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", DataFixture.titles(TasksContract.contentUri, "title='b'", null, null)); // added here only: gone
		// The list reloads only after the 900 ms advance; until then the stored row is already
		// gone but the rows on screen are not yet updated.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		settle();
		// The clones of a and a1 show next to the originals; b and its section are gone.
		assertEquals("[Importance Level: 11],a,a,[Importance Level: 2],a1,a1", shown(list));

		// With pro set, the menu gains a subtask entry: Add subtask on a parent, Promote subtask
		// on a subtask.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("preference_pro", 1).commit();
		assertEquals("Delete,Clone,Add subtask", rowMenu(list, "a", "Add subtask"));
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		// The editor gets the parent as a content Uri string, the tasks Uri followed by "/" and
		// the parent's _id.
		assertEquals(TasksContract.contentUri + "/" + stored("a", "_id"), add.getStringExtra("com.caltavex.mytoodle.parenturi"));
		assertEquals("Delete,Clone,Promote subtask", rowMenu(list, "a1", "Promote subtask"));
		assertEquals("Task promoted.", ShadowToast.getTextOfLatestToast());
		// Promoting a1 sets its parent to 0, which is what this query checks.
		assertEquals("a1", DataFixture.titles(TasksContract.contentUri, "title='a1' AND parent=0", null, null));
	}

	@Test
	public void searchFindsTitlesAndNotes() {
		ContentValues note = new ContentValues();
		note.put("note", "buy milk");
		DataFixture.resolver().update(TasksContract.contentUri, note, "title='b'", null);
		// The query is given with spaces around it; the header in the next check shows it trimmed,
		// and it matches b's note, not its title.
		TaskListActivity list = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " milk "));
		assertEquals("[Importance Level: 6],b", shown(list));
		assertEquals("Search: milk", ((TextView) list.findViewById(R.id.search_header)).getText().toString());
		controller.pause().stop().destroy();
		// A query that matches a title finds the subtask a1 on its own.
		assertEquals("[Importance Level: 2],a1", shown(open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "a1"))));
	}

	@Test
	public void subtaskViewShowsTheChildrenOfOneTask() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("preference_pro", 1).commit();
		// The showsubtasksfor extra carries a's id; pro is set first.
		TaskListActivity list = open(new Intent(app, TaskListActivity.class).putExtra("com.caltavex.mytoodle.showsubtasksfor", DataFixture.a));
		assertEquals("[Importance Level: 2],a1", shown(list));
		assertEquals("Subtasks", ((TextView) list.findViewById(R.id.toolbarTitle)).getText().toString());
		// The sync entry is hidden in this view.
		assertFalse(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_sync).isVisible());
		list.onBackPressed();
		// Back leaves this view at once, without the two-press exit of the main list.
		assertTrue(list.isFinishing());
	}

	@Test
	public void sectionHeaderCollapsesAndExpands() {
		TaskListActivity list = open();
		// The header of b's section is the parent of the text view in b's row.
		View header = (View) row(list, "b").findViewById(R.id.text).getParent();
		header.performClick();
		settle();
		// Collapsed: b's header stays, b is hidden, and the other sections are unchanged.
		assertEquals("[Importance Level: 11],a,[Importance Level: 6],[Importance Level: 2],a1", shown(list));
		// icon_right becomes visible while the section is collapsed.
		assertEquals(View.VISIBLE, header.findViewById(R.id.icon_right).getVisibility());
		header.performClick();
		settle();
		assertEquals("[Importance Level: 11],a,[Importance Level: 6],b,[Importance Level: 2],a1", shown(list));
	}

	@Test
	public void menuSyncRequestsASyncAndTheOtherEntriesOpenTheirScreens() {
		TaskListActivity list = open();
		Account account = new Account("a@x", "com.caltavex.mytoodle");
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "com.caltavex.mytoodle.provider");
		int requested = status.syncRequests; // the start syncs when the last sync is stale
		shadowOf(list).clickMenuItem(R.id.menu_sync);
		// A manual sync adds exactly one request, with the manual and ignore-settings extras set.
		assertEquals(requested + 1, status.syncRequests);
		assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
		assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS));

		// offline: the user is told, nothing is requested
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the request count stays at requested + 1 and a dialog says so.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(list).clickMenuItem(R.id.menu_sync);
		assertEquals(requested + 1, status.syncRequests);
		assertEquals("No Network Connection", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// entries and screens are paired by index; each click starts its screen, which is read off
		// the shadow in the same order.
		int[] entries = { R.id.menu_show, R.id.menu_sort, R.id.menu_organize, R.id.menu_settings, R.id.menu_documentation, R.id.menu_about };
		Class<?>[] screens = { ShowPreferenceActivity.class, SortPreferenceActivity.class, OrganizeActivity.class,
				AccountPreferenceActivity.class, DocumentationActivity.class, AboutActivity.class };
		for (int i = 0; i < entries.length; i++) {
			shadowOf(list).clickMenuItem(entries[i]);
			assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backClosesTheDrawerThenNeedsTwoPressesToExit() {
		TaskListActivity list = open();
		DrawerLayout drawer = list.findViewById(R.id.drawer_layout);
		// Opened without animation, so it is fully open before the first back press.
		drawer.openDrawer(GravityCompat.START, false);
		list.onBackPressed();
		for (int frame = 0; frame < 40; frame++) { // the drawer slides shut, as frames draw it
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		// With the drawer shut, the first press only shows a toast and the second press finishes.
		list.onBackPressed();
		assertFalse(list.isFinishing());
		assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
		list.onBackPressed();
		assertTrue(list.isFinishing());
	}

	@Test
	public void firstRunShowsTheOnboardingPages() {
		// Without firstsync the list starts the onboarding pages.
		StatePreferences.getStatePreferences(app).edit().remove("firstsync").commit();
		TaskListActivity list = open();
		Intent onboarding = shadowOf(list).getNextStartedActivity();
		assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
		// The first run asks for the pages with whichUser 1.
		assertEquals(1, onboarding.getIntExtra("whichUser", 0));
		controller.pause().stop().destroy();
		// A second start after the first run starts nothing.
		open();
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		OnboardingActivity pages = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
		ViewPager pager = pages.findViewById(R.id.viewPager);
		SwipeRefreshLayout pull = pages.findViewById(R.id.onboarding_swipe_container);
		// Three pages for whichUser 1; next is clicked twice to reach index 2, and pull-to-refresh
		// is enabled only there.
		assertEquals(3, pager.getAdapter().getCount());
		pages.findViewById(R.id.onboarding_next).performClick();
		assertFalse(pull.isEnabled());
		pages.findViewById(R.id.onboarding_next).performClick();
		assertEquals(2, pager.getCurrentItem());
		// pulling on the last page closes the pages
		assertTrue(pull.isEnabled());
		pages.onRefresh();
		// The two-second advance runs the close that the pull on the last page queues.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(pages.isFinishing());

		// whichUser 2 gives two pages, and the dot1 indicator is gone.
		pages = Robolectric.buildActivity(OnboardingActivity.class, new Intent(app, OnboardingActivity.class).putExtra("whichUser", 2)).setup().get();
		assertEquals(2, ((ViewPager) pages.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertEquals(View.GONE, pages.findViewById(R.id.dot1).getVisibility());
	}

	private String nextStarted() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Short class name, followed by the TOODLEDO_WEBVIEW extra after a space when the intent
		// has one, e.g. ".webview.WebViewMainActivity 2".
		return next.getComponent().getShortClassName() + (next.hasExtra("TOODLEDO_WEBVIEW") ? " " + next.getIntExtra("TOODLEDO_WEBVIEW", 0) : "");
	}

	@Test
	public void drawerOpensNotesAndTheWebAreasAndTheNextStartGoesBackThere() {
		TaskListActivity list = open();
		// Group 2, child 0 opens the notebook list and finishes the task list.
		clickDrawer(list, 2, 0);
		assertEquals(".NotebookListActivity", nextStarted());
		assertTrue(list.isFinishing());
		// The next start goes straight back to the notebooks and finishes again.
		assertTrue(open().isFinishing());
		assertEquals(".NotebookListActivity", nextStarted());

		// Both arrays are indexed by drawer group, so entries 0 to 2 are never read.
		String[] areas = { "", "", "", ".webview.WebViewMainActivity 1", ".webview.WebViewMainActivity 2", ".webview.WebViewMainActivity 3" };
		boolean[] returns = { false, false, false, true, true, false };
		for (int group = 3; group <= 5; group++) {
			// The stored area is set back to tasks before every open, so that each open stays on
			// the list long enough to take the click.
			StatePreferences.getStatePreferences(app).edit().putString("area", "tasks").commit();
			clickDrawer(open(), group, -1);
			assertEquals(areas[group], nextStarted());
			// Outlines and Habits are where the next start goes; Lists is not
			assertEquals(returns[group], open().isFinishing());
			if (returns[group])
				assertEquals(areas[group], nextStarted());
		}
	}

	@Test
	public void aClosedListLeavesNoLookupObservingItsTables() {
		open();
		controller.pause().stop().destroy();
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// Taken after one open and close; a second open and close that leaves the same count has
		// left no folder-table observer behind.
		int left = resolver.getContentObservers(com.caltavex.mytoodle.provider.FolderTable.contentUri).size();
		open();
		controller.pause().stop().destroy();
		assertEquals(left, resolver.getContentObservers(com.caltavex.mytoodle.provider.FolderTable.contentUri).size());
	}

	@Test
	public void byRepeatASectionCountsEachTaskOnce() {
		// a3 repeats daily and has no parent, so it joins a in the Daily section.
		Task t = DataFixture.task("a3");
		t.repeat = "FREQ=DAILY";
		DataFixture.insert(t);
		TaskListActivity list = open(new Intent(app, TaskListActivity.class).putExtra("com.caltavex.mytoodle.sortby", "Repeat"));
		assertEquals("[Daily],a,a3,[No repeat],a1,b", shown(list));
		// The count on the section's first row is 2, for a and a3, each counted once.
		assertEquals("2", ((TextView) row(list, "a").findViewById(R.id.count)).getText().toString());
	}

	/**
	 * Started as the application with outlines turned off; the rest of ToodledoApplication is
	 * unchanged.
	 */
	public static class NoOutlines extends ToodledoApplication {
		@Override
		public boolean isOutlinesEnabled() {
			return false;
		}
	}

	@Test
	@Config(application = NoOutlines.class)
	public void drawerWithOutlinesOffShowsHabitsAndListsInTheGroupsThatMoveUp() {
		TaskListActivity list = open();
		ExpandableListView drawer = list.findViewById(R.id.left_drawer);
		// Five groups with outlines off.
		assertEquals(5, drawer.getExpandableListAdapter().getGroupCount());
		// With no group expanded, drawer child 3 is group 3, the group where Habits now sits.
		assertEquals("Habits", ((TextView) drawer.getChildAt(3).findViewById(R.id.text1)).getText().toString());
		clickDrawer(list, 3, -1);
		assertEquals(".webview.WebViewMainActivity 2", nextStarted());
		StatePreferences.getStatePreferences(app).edit().putString("area", "tasks").commit();
		// Lists is group 4 here and opens web area 3.
		clickDrawer(open(), 4, -1);
		assertEquals(".webview.WebViewMainActivity 3", nextStarted());
	}
}
