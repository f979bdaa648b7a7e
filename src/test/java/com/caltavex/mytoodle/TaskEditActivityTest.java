/*
 * Exercises TaskEditActivity end to end through TaskEditTestBase. Each test opens the editor with
 * an insert, edit or share intent, then changes fields through spinners, check boxes, the note
 * dialog and the toolbar menu. It reads the stored row back by title straight after the click or
 * done-bar press. No explicit save step is used, so every assertion relies on changes being
 * written as they are made or when the editor is paused. Menu actions that ask for confirmation
 * are accepted through ok(), which presses the latest alert dialog's positive button.
 */
package com.caltavex.mytoodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.caltavex.mytoodle.provider.CollaboratorsContract;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.toodledo.model.Task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskEditActivityTest extends TaskEditTestBase {

	@Test
	public void newTaskTakesDefaultsAndTheListFilterAndKeepsThemOnRotation() {
		// Defaults for new tasks: star on, context 22, repeat choice "1" and tag car. The
		// assertion below shows repeat choice "1" stored as FREQ=DAILY.
		prefs.edit().putBoolean("preference_new_task_default_star", true)
				.putString("preference_new_task_default_context", "22")
				.putString("preference_new_task_default_repeat", "1")
				.putString("preference_new_task_default_tag", "car").commit();
		// A second account gives the account spinner two rows; new tasks still land in a@x unless
		// one is picked.
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
				new Account("b@y", "com.caltavex.mytoodle"), "r", null);
		// Inserting from the folder 11 view puts the new task in folder 11 alongside the defaults.
		open(insert("Folder", 11));
		typeTitle("n");
		Task t = row("n").getTask();
		assertEquals("a@x", row("n").getAccount());
		assertEquals("11 22 1 car FREQ=DAILY", t.folder + " " + t.context + " " + t.star + " " + t.tag + " " + t.repeat);
		// After recreation the star box toggles the same row, from 1 to 0, with tag and repeat
		// unchanged. So the editor kept the task it had created instead of starting another.
		ctl.recreate();
		a = ctl.get();
		click(R.id.checkbox_star);
		t = row("n").getTask();
		assertEquals("0 car FREQ=DAILY", t.star + " " + t.tag + " " + t.repeat);
		open(insert("Main", 0));
		// Row 1 of the account spinner is b@y, the account added above.
		pick(R.id.spinner_account, 1);
		typeTitle("m");
		assertEquals("b@y", row("m").getAccount());
	}

	@Test
	public void editedFieldsAreSavedAndCompletingCompletesSubtasks() {
		edit("a");
		typeTitle("a2");
		pick(R.id.spinner_folder, 11);
		pick(R.id.spinner_context, 22);
		pick(R.id.spinner_goal, 0);
		pick(R.id.spinner_location, 0);
		// pick matches item ids, not positions, so -1 selects the priority row whose id is -1.
		pick(R.id.spinner_priority, -1);
		pick(R.id.spinner_status, 5);
		// Length is stored in minutes: 1 hour and 15 minutes give 75.
		pick(R.id.spinner_length_hour, 1);
		pick(R.id.spinner_length_minute, 15);
		click(R.id.checkbox_star);
		Task t = row("a2").getTask();
		assertEquals("11 22 0 0 -1 5 75 0", t.folder + " " + t.context + " " + t.goal + " " + t.location + " "
				+ t.priority + " " + t.status + " " + t.length + " " + t.star);
		// a tap on the note opens its dialog
		a.findViewById(R.id.webview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// The note dialog is registered under the fragment tag "dialog" and is looked up after an
		// idle.
		NoteEditDialogFragment d = dialog("dialog");
		((EditText) d.getView().findViewById(R.id.note_text)).setText("see http://x.org");
		d.getView().findViewById(R.id.button_set).performClick();
		assertEquals("see http://x.org", row("a2").getTask().note);
		WebView web = a.findViewById(R.id.webview);
		// A link tapped in the shown note must start an activity whose data is that URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://x.org");
		idle();
		assertEquals("http://x.org", shadowOf(a).getNextStartedActivity().getDataString());
		// the note dialog holds at most 64000 bytes
		a.findViewById(R.id.webview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		d = dialog("dialog");
		((EditText) d.getView().findViewById(R.id.note_text)).setText(new String(new char[30000]).replace('\0', '\u20ac'));
		d.getView().findViewById(R.id.button_set).performClick();
		assertEquals(64000 / 3, row("a2").getTask().note.length());
		// Completing stamps the task with a time on today's day (compared by whole days of 86400
		// seconds). Its subtask a1 is completed with exactly DataFixture.day(0).
		click(R.id.checkbox_completed);
		assertEquals(DataFixture.day(0) / 86400, row("a2").getTask().completed / 86400);
		assertEquals(DataFixture.day(0), (long) row("a1").getTask().completed);
	}

	@Test
	public void newSubtaskOfAParentAndInsertInATagView() {
		// The parent is passed as a task URI string; the new task takes b's id as its parent.
		Intent i = insert("Main", 0).putExtra("com.caltavex.mytoodle.parenturi", uri("b").toString());
		open(i);
		typeTitle("sub");
		assertEquals(row("b").getTask().id, row("sub").getTask().parent);
		// In the Tag view the filter extra is the tag name's hashCode, and the new task is stored
		// with the tag "work".
		open(insert("Tag", "work".hashCode()));
		typeTitle("tagged");
		assertEquals("work", row("tagged").getTask().tag);
	}

	@Test
	public void shareIntoTheAppCreatesTasks() {
		// A plain-text share uses the subject as the title and the text as the note, and is stored
		// without any typing.
		open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "subj")
				.putExtra(Intent.EXTRA_TEXT, "body"));
		assertEquals("body", row("subj").getTask().note);
		// An image share stores the stream URI as the note but still needs a title typed.
		open(new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery/images/7")));
		typeTitle("pic");
		Uri image = Uri.parse(row("pic").getTask().note);
		assertEquals("content://gallery/images/7", image.toString());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 1200 × 900 PNG is served for that URI. The editor shows it 400 pixels wide, and
		// tapping it starts an activity on the original URI.
		Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
		edit("pic");
		ImageView shown = a.findViewById(R.id.image);
		assertEquals(400, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		shown.performClick();
		assertEquals(image, shadowOf(a).getNextStartedActivity().getData());
		// This send action stores the task in the default account a@x and finishes the editor at
		// once.
		open(new Intent("com.google.android.gm.action.AUTO_SEND").setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "note to self"));
		assertTrue(a.isFinishing());
		assertEquals("a@x", row("note to self").getAccount());
		// an image share without a stream opens a blank task
		open(new Intent(Intent.ACTION_SEND).setType("image/png"));
		typeTitle("no pic");
		assertNotNull(row("no pic"));
	}

	/**
	 * The Menu object is fetched first and stays valid. Invalidating and idling then refreshes its
	 * items, so visibility reflects the current task and preferences.
	 */
	Menu menu() {
		Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		a.invalidateOptionsMenu();
		idle();
		return m;
	}

	void menu(int id) {
		// menu() is called twice: once to check the item is visible after a fresh invalidate, and
		// once to run the action on the refreshed menu.
		assertTrue(menu().findItem(id).isVisible());
		menu().performIdentifierAction(id, 0);
		idle();
	}

	void ok() {
		// Uses the most recently shown alert dialog, so it must be called right after the action
		// that opens the confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void shareCloneSettingsAndDeleteFromTheMenu() {
		edit("a");
		menu(R.id.menu_share_external);
		// The started intent carries the send intent in EXTRA_INTENT. Its subject is the title,
		// and its text includes the repeat "Daily".
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("a", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Daily"));
		menu(R.id.menu_settings);
		assertEquals(AccountPreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Cloning copies a together with its subtask a1, so each title then appears twice.
		menu(R.id.menu_clone);
		ok();
		assertEquals("a,a", DataFixture.titles(TasksContract.contentUri, "title='a'", null, "title"));
		assertEquals("a1,a1", DataFixture.titles(TasksContract.contentUri, "title='a1'", null, "title"));
		// deleting the task deletes its subtasks; the clone's subtask hangs under the clone
		menu(R.id.menu_delete);
		ok();
		assertTrue(a.isFinishing());
		// Deleting marks rows localdeleted rather than removing them. Only the clone's a1 stays
		// undeleted, and row() finds the clone as the one undeleted a, its parent.
		assertEquals("a1", DataFixture.titles(TasksContract.contentUri, "title='a1' AND localdeleted=0", null, "title"));
		assertEquals(row("a").getTask().id, row("a1").getTask().parent);
	}

	@Test
	public void proItemsNeedPro() {
		edit("a");
		Menu m = menu();
		// Without preference_pro both items are hidden.
		assertFalse(m.findItem(R.id.menu_add_subtask).isVisible() || m.findItem(R.id.menu_reassign).isVisible());
		// Pro, a user id and one collaborator that may be shared with and reassigned to make the
		// pro items appear.
		prefs.edit().putInt("preference_pro", 1).putString("preference_userid", "me").commit();
		ContentValues v = new ContentValues();
		v.put("serverid", "u2");
		v.put("name", "Una");
		v.put("reassignable", 1);
		v.put("sharable", 1);
		DataFixture.resolver().insert(CollaboratorsContract.contentUri, v);
		edit("a");
		menu(R.id.menu_add_subtask);
		typeTitle("a-sub");
		assertEquals(row("a").getTask().id, row("a-sub").getTask().parent);
		edit("a1");
		menu(R.id.menu_promote_subtask);
		ok();
		assertEquals(0, (long) row("a1").getTask().parent);
		edit("a");
		menu(R.id.menu_share);
		// List row 0 is the only collaborator, u2.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ok();
		assertEquals("1 u2", row("a").localShared + " " + row("a").localSharedWith);
		menu(R.id.menu_reassign);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		idle();
		// Reassigning a carries its subtask a-sub along, so both are marked for u2.
		assertEquals("a,a-sub", DataFixture.titles(TasksContract.contentUri, "local_reassign_to='u2'", null, "title"));
	}

	@Test
	public void theTitleDoneBarAndTheEmptyTitle() {
		edit("c");
		typeTitle("zz", R.id.donebar_cancel);
		// Cancel on the done bar puts back the title from before typing.
		assertEquals("c", ((EditText) a.findViewById(R.id.text_title)).getText().toString());
		// An empty title on an existing task, then leaving, keeps the row under its old title.
		typeTitle("");
		ctl.pause();
		assertNotNull(row("c"));
		// a changed new task with no title is kept as "Untitled Task" once the editor is left
		open(insert("Main", 0));
		typeTitle("");
		click(R.id.checkbox_star);
		// A new task is never stored under an empty title. Once the editor pauses, the starred
		// task is kept as "Untitled Task".
		assertNull(row(""));
		ctl.pause();
		assertEquals(1, (long) row("Untitled Task").getTask().star);
		open(insert("Main", 0));
		// A new task with nothing changed, cancelled from the done bar, closes the editor.
		typeTitle("", R.id.donebar_cancel);
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutAnAccountOrTaskTheEditorCloses() {
		Uri gone = uri("c");
		DataFixture.resolver().delete(gone, null, null);
		// Editing a task that no longer exists shows a dialog whose confirmation closes the
		// editor.
		open(new Intent(Intent.ACTION_EDIT, gone));
		ok();
		assertTrue(a.isFinishing());
		AccountManager.get(RuntimeEnvironment.getApplication()).removeAccountExplicitly(
				new Account("a@x", "com.caltavex.mytoodle"));
		// With no account left, an insert sends the user to MainActivity and finishes the editor.
		open(insert("Main", 0));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void promotingASubtaskKeepsWhatTheFormDoesNotShow() {
		prefs.edit().putInt("preference_pro", 1).commit();
		Task before = row("a1").getTask();
		edit("a1");
		menu(R.id.menu_promote_subtask);
		ok();
		Task t = row("a1").getTask();
		// Promotion keeps id and added unchanged and sets parent to 0.
		assertEquals(before.id + " " + before.added + " 0", t.id + " " + t.added + " " + t.parent);
	}
}
