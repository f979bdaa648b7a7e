/*
 * Exercises home-screen widgets end to end under Robolectric. Each test seeds the data fixture and
 * has the widget manager shadow create a widget. It then drives WidgetEditActivity's spinners and
 * menu as a user would, and checks the stored Widget row, the RemoteViews the provider pushed, and
 * the rows the list factory renders. The helpers build on one another: configure uses open, pick
 * and done, and shown flattens the rendered rows into one string for comparison.
 * WidgetListActivity covers editing stored rows, both plainly and in the mode chosen by the
 * LOCAL_EDIT extra, where settings come back as result extras instead of being stored.
 */
package com.caltavex.mytoodle.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltavex.mytoodle.DataFixture;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.provider.Widget;
import com.caltavex.mytoodle.provider.WidgetsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Home-screen widgets as Android drives them: the host creates a widget and opens its settings
 * screen, then draws what the provider sends; the list's rows come from the list service's factory
 * (driven directly: Robolectric binds no RemoteViews adapter).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * JUnit makes a new instance for each test, so these fields always hold the current run's
	 * application and widget manager shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	@Before
	public void setUp() {
		DataFixture.insertAll();
		// readAgain is true, so the account preference defaults are applied before any screen
		// opens.
		PreferenceManager.setDefaultValues(app, R.xml.account_preferences_fields_used, true);
	}

	private WidgetEditActivity open(Intent intent) {
		return Robolectric.buildActivity(WidgetEditActivity.class, intent).setup().get();
	}

	/** Picks the spinner item whose label is given, as a user's tap does. */
	private void pick(Activity a, int spinnerId, String label) {
		Spinner spinner = a.findViewById(spinnerId);
		// Every item is compared, so with duplicate labels the last match wins; with no match, the
		// assertion below fails, naming the label.
		for (int i = 0; i < spinner.getCount(); i++)
			if (label.equals(spinner.getItemAtPosition(i).toString()))
				spinner.setSelection(i);
		// Runs the posted selection callbacks before the selection is read back.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(label, spinner.getSelectedItem().toString());
	}

	private void done(WidgetEditActivity a) {
		// Calls the options-item handler as a tap on Done would; the idle then runs the work it
		// posts.
		shadowOf(a).clickMenuItem(R.id.menu_done);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new widget as the home screen adds it: created, then configured by its settings screen. */
	private int configure(String viewBy, String filter) {
		// Returns the new widget id and draws the widget with the given layout before any settings
		// exist.
		int id = widgets.createWidget(MyToodleWidgetProvider.class, R.layout.widget);
		WidgetEditActivity a = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		pick(a, R.id.spinner_viewby, viewBy);
		pick(a, R.id.spinner_filter, filter);
		done(a);
		// The host keeps a widget only when its configure screen answers RESULT_OK with the widget
		// id, so both are checked.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		return id;
	}

	/** The task rows the widget's list service gives, "title:meta1" each. */
	private String shown(int id) {
		// The widget id reaches the factory the same way a host's adapter intent carries it.
		RemoteViewsFactory rows = Robolectric.setupService(MyToodleWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The factory lifecycle runs in host order: onCreate, then onDataSetChanged to load rows,
		// and onDestroy at the end.
		rows.onCreate();
		rows.onDataSetChanged();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			// apply inflates each RemoteViews into a real view so its texts can be read; e.g. task
			// b with meta Due Tomorrow becomes b:Due Tomorrow.
			View row = rows.getViewAt(i).apply(app, null);
			shown.add(text(row, R.id.widget_item_title) + ":" + text(row, R.id.widget_meta1));
		}
		rows.onDestroy();
		// With no rows the join gives the empty string, which the cancel case expects.
		return String.join(",", shown);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void configuringANewWidgetStoresItsRowAndDrawsItsTasks() {
		int id = configure("Folder", "Alpha");
		// Reads the stored row by widget id; picking folder Alpha stores filter 11, and task b is
		// the only row shown for it.
		Widget row = MyToodleWidgetProvider.loadWidget(app, id);
		assertEquals("Folder", row.viewBy);
		assertEquals(11, row.filter);
		assertEquals("b:Due Tomorrow", shown(id));
		// Its add button starts a task in the widget's folder; its settings button edits its row.
		View drawn = widgets.getViewFor(id);
		drawn.findViewById(R.id.widget_add).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		// The insert intent carries the row's filter value, 11, under the filter extra.
		assertEquals(11, add.getLongExtra("com.caltavex.mytoodle.filter", 0));
		drawn.findViewById(R.id.widget_settings).performClick();
		// The settings button opens the widgets content URI with the row's _id appended, not the
		// widget id.
		assertEquals(ContentUris.withAppendedId(WidgetsContract.contentUri, row._id), shadowOf(app).getNextStartedActivity().getData());

		// Leaving the settings with Cancel stores nothing: the host then drops the widget.
		int cancelled = widgets.createWidget(MyToodleWidgetProvider.class, R.layout.widget);
		WidgetEditActivity a = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, cancelled));
		shadowOf(a).clickMenuItem(R.id.menu_cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// No row was stored, so loadWidget gives null and the factory renders nothing.
		assertNull(MyToodleWidgetProvider.loadWidget(app, cancelled));
		assertEquals("", shown(cancelled));
	}

	@Test
	public void editingARowFromTheWidgetListChangesTheWidget() {
		int id = configure("Main", "Hotlist");
		// The list shows one entry per stored widget, labelled "viewBy -> filter".
		ListView list = Robolectric.buildActivity(WidgetListActivity.class).setup().get().findViewById(android.R.id.list);
		// populateItems turns the adapter's items into child views so that getChildAt(0) exists.
		shadowOf(list).populateItems();
		assertEquals("Main -> Hotlist", ((TextView) list.getChildAt(0)).getText().toString());
		shadowOf(list).performItemClick(0);
		Intent edit = shadowOf(app).getNextStartedActivity();
		WidgetEditActivity a = open(edit);
		pick(a, R.id.spinner_filter, "All Tasks");
		pick(a, R.id.spinner_orderby1, "Alphabetical");
		pick(a, R.id.spinner_meta1, "Folder");
		((CheckBox) a.findViewById(R.id.negative_priority_tasks)).setChecked(true);
		((CheckBox) a.findViewById(R.id.show_add_button)).setChecked(false);
		done(a);
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.widget_add).getVisibility());
		// With All Tasks, alphabetical order and meta1 set to Folder, the negative-priority task
		// a1 now appears and rows sort by title; unchecking show_add_button makes the add button
		// GONE.
		assertEquals("a:Beta,a1:No Folder,b:Alpha,c:No Folder", shown(id));
	}

	@Test
	public void localeEditReturnsTheSettingsWithoutStoringThem() {
		int id = configure("Main", "Hotlist");
		WidgetListActivity list = Robolectric.buildActivity(WidgetListActivity.class,
				new Intent().putExtra("com.caltavex.mytoodle.LOCAL_EDIT", "")).setup().get();
		ListView listView = list.findViewById(android.R.id.list);
		shadowOf(listView).populateItems();
		shadowOf(listView).performItemClick(0);
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		WidgetEditActivity a = open(edit);
		pick(a, R.id.spinner_filter, "Starred");
		done(a);
		Intent result = shadowOf(a).getResultIntent();
		// The result carries a readable blurb plus a bundle holding the settings as JSON under
		// WIDGET. Starred is filter 1 there, while the stored row keeps Hotlist's 2.
		assertEquals("Widget: Main->Starred", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		Bundle bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		assertEquals(1, Widget.fromJson(bundle.getString("WIDGET")).filter);
		assertEquals(2, MyToodleWidgetProvider.loadWidget(app, id).filter);
		// Feeding the editor's result back makes the list finish with that same intent as its own
		// result.
		list.onActivityResult(0, Activity.RESULT_OK, result);
		assertTrue(list.isFinishing());
		assertEquals(result, shadowOf(list).getResultIntent());

		// Opened again with settings it returned (or older ones naming only a context), the form
		// shows them rather than the row.
		a = open(new Intent(edit).putExtra("com.caltavex.mytoodle.LOCAL_EDIT", bundle.getString("WIDGET")));
		assertEquals("Starred", ((Spinner) a.findViewById(R.id.spinner_filter)).getSelectedItem().toString());
		// Settings holding only context_id 21 open with view by Context and filter Home.
		a = open(new Intent(edit).putExtra("com.caltavex.mytoodle.LOCAL_EDIT", "{\"context_id\":\"21\"}"));
		assertEquals("Context", ((Spinner) a.findViewById(R.id.spinner_viewby)).getSelectedItem().toString());
		assertEquals("Home", ((Spinner) a.findViewById(R.id.spinner_filter)).getSelectedItem().toString());

		// Opened with the settings alone (no row), Done returns them with the form's changes.
		a = open(new Intent().putExtra("com.caltavex.mytoodle.LOCAL_EDIT", bundle.getString("WIDGET")));
		pick(a, R.id.spinner_filter, "Hotlist");
		done(a);
		Widget returned = Widget.fromJson(shadowOf(a).getResultIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE").getString("WIDGET"));
		// The returned JSON keeps the widget id from the earlier settings, and Hotlist maps back
		// to filter 2.
		assertEquals(id, returned.widget_id);
		assertEquals(2, returned.filter);
	}

	@Test
	public void deletingTheWidgetRemovesItsRow() {
		int id = configure("Main", "Hotlist");
		int kept = configure("Main", "Starred");
		// The deletion broadcast is addressed to the provider class and carries the widget id as
		// an extra.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, MyToodleWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(MyToodleWidgetProvider.loadWidget(app, id));
		// The other widget's row survives and still renders its Starred task.
		assertEquals("a:3 Top Priority", shown(kept));
	}
}
