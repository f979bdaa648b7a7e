/*
 * Drives the editor's field dialogs through TaskEditTestBase: due and start dates, tags, timer,
 * repeat and the repeat choice list. Tapping a field opens a DialogFragment found by its tag;
 * controls in its view are set, and its set or OK button writes the row. Most tests then reopen
 * the dialog to check it reads back what it wrote. Time pickers are platform TimePickerDialogs
 * reached through ShadowAlertDialog's latest dialog.
 */
package com.caltavex.mytoodle;

import static org.junit.Assert.*;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltavex.mytoodle.toodledo.model.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TaskEditDialogsTest extends TaskEditTestBase {

	/**
	 * Taps the field, idles, and returns the view of the fragment registered under the tag; a
	 * missing fragment fails here with a null pointer.
	 */
	View open(int fieldId, String tag) {
		click(fieldId);
		DialogFragment d = dialog(tag);
		return d.getView();
	}

	void tap(View v, int id) {
		v.findViewById(id).performClick();
		idle();
	}

	@Test
	public void dueStartAndReminderDialogsSetWhatTheyShow() {
		edit("c");
		View v = open(R.id.textview_due, "dialog");
		((Spinner) v.findViewById(R.id.spinner_duedatemod)).setSelection(1);
		// quickdate_1 picks tomorrow, which equals DataFixture.day(1).
		tap(v, R.id.quickdate_1);
		tap(v, R.id.textview_duetime);
		TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((CheckBox) v.findViewById(R.id.checkbox_alarm)).setChecked(true);
		((Spinner) v.findViewById(R.id.spinner_alarm)).setSelection(0);
		// Captured before set, to compare with what the reopened dialog shows.
		String shown = ((TextView) v.findViewById(R.id.textview_duedate)).getText() + " "
				+ ((TextView) v.findViewById(R.id.textview_duetime)).getText();
		tap(v, R.id.button_set);
		Task t = row("c").getTask();
		assertEquals(DataFixture.day(1), (long) t.duedate);
		assertEquals("1 60", t.duedatemod + " " + t.remind);
		Calendar c = Calendar.getInstance();
		// duetime is in seconds; as UTC milliseconds read in the default calendar it is 14:30,
		// encoded as 14 × 100 + 30 = 1430.
		c.setTimeInMillis(DateUtils.secondsToUtcMillis(t.duetime));
		assertEquals(1430, c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE));
		assertEquals("Due on = TOMORROW @ 2:30 PM", ((TextView) a.findViewById(R.id.textview_due)).getText().toString());
		assertEquals("Reminder 1 HOUR BEFORE", ((TextView) a.findViewById(R.id.textview_reminder)).getText().toString());
		// the dialog reopens on what it set
		v = open(R.id.textview_due, "dialog");
		assertEquals(shown, ((TextView) v.findViewById(R.id.textview_duedate)).getText() + " "
				+ ((TextView) v.findViewById(R.id.textview_duetime)).getText());
		assertTrue(((CheckBox) v.findViewById(R.id.checkbox_alarm)).isChecked());
		tap(v, R.id.button_cancel);

		v = open(R.id.textview_start, "dialog");
		tap(v, R.id.quickdate_0);
		tap(v, R.id.button_set);
		assertEquals(DataFixture.day(0), (long) row("c").getTask().startdate);
		v = open(R.id.textview_due, "dialog");
		// quickdate_10 clears the due date, and both date and time are stored as 0.
		tap(v, R.id.quickdate_10);
		tap(v, R.id.button_set);
		t = row("c").getTask();
		assertEquals("0 0", t.duedate + " " + t.duetime);
	}

	@Test
	public void tagsAndTimerDialogs() {
		edit("c");
		View v = open(R.id.textview_tag, "dialog");
		((EditText) v.findViewById(R.id.text_tags)).setText("x, ");
		android.view.ViewGroup tags = v.findViewById(R.id.tags);
		for (int i = 0; i < tags.getChildCount(); i++)
			if (((CheckBox) tags.getChildAt(i)).getText().equals("work"))
				tags.getChildAt(i).performClick();
		tap(v, R.id.button_set);
		assertEquals("x, work", row("c").getTask().tag);
		v = open(R.id.textview_tag, "dialog");
		// Clear then set stores an empty tag string.
		tap(v, R.id.button_clear);
		tap(v, R.id.button_set);
		assertEquals("", row("c").getTask().tag);

		v = open(R.id.textview_timer, "dialog");
		((Spinner) v.findViewById(R.id.spinner_timer_hour)).setSelection(1);
		((Spinner) v.findViewById(R.id.spinner_timer_minute)).setSelection(30);
		tap(v, R.id.button_set);
		assertEquals(5400, (long) row("c").getTask().timer);
		assertEquals("1:30", ((TextView) a.findViewById(R.id.textview_timer)).getText().toString());
		// The first start/stop stores a start moment in timeron. The second clears it to 0 and
		// adds the elapsed time, so timer stays at least 5400.
		tap(open(R.id.textview_timer, "dialog"), R.id.button_startstop);
		assertTrue(row("c").getTask().timeron > 0);
		tap(open(R.id.textview_timer, "dialog"), R.id.button_startstop);
		Task t = row("c").getTask();
		assertEquals(0, (long) t.timeron);
		assertTrue(t.timer >= 5400);
	}

	/** Builds a repeat in the dialog; the stored rule reopens the dialog on the same choice. */
	String repeat(String title, int radio, int number, int unit, int... days) {
		// The repeat dialog is registered under the tag "missiles".
		View v = open(R.id.textview_repeat, "missiles");
		tap(v, radio);
		((NumberPicker) v.findViewById(radio == R.id.radio_every ? R.id.every_number : R.id.onthexth_number)).setValue(number);
		((NumberPicker) v.findViewById(radio == R.id.radio_every ? R.id.every_day_wk_mon_year : R.id.onthexth_day)).setValue(unit);
		for (int d : days)
			tap(v, d);
		tap(v, R.id.okButton);
		String rule = row(title).getTask().repeat;
		// Reopening and pressing OK with no change must store the same rule, so the dialog parsed
		// its own rule back.
		tap(open(R.id.textview_repeat, "missiles"), R.id.okButton);
		assertEquals(rule, row(title).getTask().repeat);
		return rule;
	}

	@Test
	public void repeatDialogStoresTheRRuleThatReadsBackTheSame() {
		edit("c");
		// Unit rows as the asserts show them: 0 days, 1 weeks, 3 years. An interval of 1 is left
		// out, as FREQ=DAILY shows.
		assertEquals("FREQ=WEEKLY;INTERVAL=3", repeat("c", R.id.radio_every, 3, 1));
		assertEquals("Every 3 Weeks", ((TextView) a.findViewById(R.id.textview_repeat)).getText().toString());
		assertEquals("FREQ=DAILY", repeat("c", R.id.radio_every, 1, 0));
		assertEquals("FREQ=YEARLY;INTERVAL=2", repeat("c", R.id.radio_every, 2, 3));
		// On-the-xth number 1 with day 2 gives BYDAY=2TU; number 5 is written as -1, the last
		// Friday.
		assertEquals("FREQ=MONTHLY;BYDAY=2TU", repeat("c", R.id.radio_on_the_xth, 1, 2));
		assertEquals("FREQ=MONTHLY;BYDAY=-1FR", repeat("c", R.id.radio_on_the_xth, 5, 5));
		assertEquals("FREQ=WEEKLY;BYDAY=MO,WE", repeat("c", R.id.radio_days_of_week, 1, 0, R.id.cb_monday, R.id.cb_wednesday));
		// From-completion is stored twice: ";FROMCOMP" on the rule and 1 in repeatfrom.
		click(R.id.radio_fromCompletionDate);
		Task t = row("c").getTask();
		assertEquals("FREQ=WEEKLY;BYDAY=MO,WE;FROMCOMP 1", t.repeat + " " + t.repeatfrom);
		// None stores an empty rule; with-parent on the subtask a1 stores PARENT.
		assertEquals("", repeat("c", R.id.radio_none, 1, 0));
		edit("a1");
		assertEquals("PARENT", repeat("a1", R.id.radio_with_parent, 1, 0));
	}

	/** Cancel in a dialog's time picker, then a time picked on reopening it: the time is taken. */
	String cancelThenPickTime(int dateField, int timeField) {
		View v = open(dateField, "dialog");
		tap(v, R.id.quickdate_1);
		tap(v, timeField);
		((TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		tap(v, timeField);
		TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		time.updateTime(9, 15);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		String shown = ((TextView) v.findViewById(timeField)).getText().toString();
		tap(v, R.id.button_set);
		return shown;
	}

	@Test
	public void aCancelledTimePickerDoesNotDropTheNextTime() {
		edit("c");
		assertEquals("9:15 AM", cancelThenPickTime(R.id.textview_due, R.id.textview_duetime));
		assertEquals("9:15 AM", cancelThenPickTime(R.id.textview_start, R.id.textview_starttime));
		// The start time picked after a cancel is stored, not 0.
		assertTrue(row("c").getTask().starttime > 0);
	}

	@Test
	public void repeatChoiceOfTheMarkedCurrentRepeatSendsItsName() {
		edit("c");
		RepeatChoiceDialog d = RepeatChoiceDialog.newInstance("Weekly", false);
		// The editor's fragment is set as target, so the picked choice reaches the task being
		// edited.
		d.setTargetFragment(a.getSupportFragmentManager().findFragmentById(R.id.fragment), 0);
		d.show(a.getSupportFragmentManager(), "choice");
		idle();
		// Item 2 of the list is weekly, stored as FREQ=WEEKLY.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
		idle();
		assertEquals("FREQ=WEEKLY", row("c").getTask().repeat);
	}

	@Test
	public void setOnARunningTimerKeepsItsTotal() {
		android.content.ContentValues v = new android.content.ContentValues();
		// A timer started an hour ago. Pressing set with nothing changed must keep Timer.total at
		// 1 hour (seconds divided by 3600).
		v.put("timeron", System.currentTimeMillis() / 1000 - 3600);
		DataFixture.resolver().update(uri("c"), v, null, null);
		edit("c");
		tap(open(R.id.textview_timer, "dialog"), R.id.button_set);
		Task t = row("c").getTask();
		assertEquals(1, com.caltavex.mytoodle.toodledo.model.Timer.total(t) / 3600);
	}
}
