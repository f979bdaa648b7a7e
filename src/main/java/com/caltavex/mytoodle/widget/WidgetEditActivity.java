/*
 * Lets the user choose how a home-screen task widget shows its list: a view-by category, a filter
 * within it, up to three sort orders, a style, up to three meta fields and several visibility
 * checkboxes. onCreate wires each spinner to its adapter and opens a cursor on the widget row
 * named by the intent data. onResume then fills the controls from JSON settings passed in, else
 * from that row, else from defaults. On Done, saveToWidget copies the controls into a Widget,
 * which is either returned as a JSON plug-in bundle, written back to the existing row, or inserted
 * as a new row before the widget is redrawn. Selecting a view-by item swaps the filter spinner's
 * adapter through updateFilterAdapter, so a filter selection must be set after that swap.
 */
package com.caltavex.mytoodle.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.caltavex.mytoodle.BaseToolbarActivity;
import com.caltavex.mytoodle.CompatUtils;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.filter.FilterItem;
import com.caltavex.mytoodle.filter.FilterList;
import com.caltavex.mytoodle.provider.Widget;
import com.caltavex.mytoodle.provider.WidgetsContract;

public class WidgetEditActivity extends BaseToolbarActivity implements OnItemSelectedListener {
  
  /**
   * Adapter of view-by categories; each item builds the adapter that the filter spinner uses for
   * that category.
   */
  private FilterList viewByAdapter;
  /**
   * Filter choices for the current view-by item; replaced only when a newly built adapter is of a
   * different class.
   */
  private ArrayAdapter<? extends ListItem> filterAdapter;
  /**
   * Sort names shown by all three order-by spinners; saveToWidget indexes this array by spinner
   * position, so it must stay in the same order as orderByAdapter.
   */
  private String[] sortEntries;
  private ArrayAdapter<String> orderByAdapter;
  private ArrayAdapter<ListItem> styleAdapter;
  /**
   * Meta field names indexed by spinner position in saveToWidget, in the same order as
   * metaFieldAdapter.
   */
  private String[] metaFieldEntries;
  private ArrayAdapter<String> metaFieldAdapter;
  private Spinner viewBySpinner, filterSpinner, styleSpinner;
  private Spinner orderBy1Spinner, orderBy2Spinner, orderBy3Spinner;
  private Spinner meta1Spinner, meta2Spinner, meta3Spinner;
  private CheckBox recentlyCompletedCheckBox, negativePriorityCheckBox, futureTasksCheckBox , deferredTasksCheckBox;
  private CheckBox showAddButtonCheckBox;
  /**
   * A non-null value, even an empty one, sends Done down the plug-in result path; only a non-empty
   * value is parsed as settings in onResume.
   */
  private String localEdit; // Set when the widget is edited locally (JSON)
  /**
   * Query over the widget row at uri, asking for every column in WidgetsContract.columnMap; null
   * when no uri was given.
   */
  private Cursor cursor;
  private Uri uri; // widget row being edited

  /**
   * Rebuilds the filter spinner's choices whenever a view-by item is selected.
   */
  private OnItemSelectedListener viewBySelectedListener = new OnItemSelectedListener() {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      Log.d(TAG, "mOnViewBySelectedListener:onItemSelected");
      updateFilterAdapter(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  };

  private static final String TAG = "WidgetEditActivity";
  /**
   * Id of the widget being configured; stays INVALID_APPWIDGET_ID unless the intent extras carry
   * one.
   */
  int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

  /**
   * Returns the position of the first item whose id equals id, or 0 when the adapter is null or
   * nothing matches, so an unknown id selects the first entry. For example, ids 5, 9, 12 with id 9
   * give 1, and id 7 gives 0.
   */
  public static int indexOfId(ArrayAdapter<? extends ListItem> adapter,
      long id) {
    if (adapter != null) {
      for (int i = 0; i < adapter.getCount(); i++) {
        if (adapter.getItem(i).id == id) {
          return i;
        }
      }
    }
    return 0;
  }

  /**
   * Same search as indexOfId, but matching the item name exactly and case-sensitively; returns 0
   * when the adapter is null or no name matches.
   */
  public static int indexOfName(ArrayAdapter<? extends ListItem> adapter,
      String name) {
    if (adapter != null) {
      for (int i = 0; i < adapter.getCount(); i++) {
        if (adapter.getItem(i).name.equals(name)) {
          return i;
        }
      }
    }
    return 0;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // These flags let this screen come up past a non-secure keyguard and allow locking while the
    // screen stays on.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    Log.d(TAG, "onCreate");
    // The result stays cancelled until Done succeeds, so leaving any other way reports
    // cancellation to the caller.
    setResult(RESULT_CANCELED);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null) {
      appWidgetId = extras.getInt(
          AppWidgetManager.EXTRA_APPWIDGET_ID,
          AppWidgetManager.INVALID_APPWIDGET_ID);
      // Extra carried only by local edits; see localEdit.
      localEdit = extras.getString("com.caltavex.mytoodle.LOCAL_EDIT");
    }
    // Intent data names an existing widget row to edit; it is null when configuring a new widget.
    uri = intent.getData();
    Log.d(TAG, "onCreate:mUri=" + uri);
      
    viewBySpinner = (Spinner) findViewById(R.id.spinner_viewby);
    // The view-by list is built from the default shared preferences.
    viewByAdapter = new FilterList(this, android.R.layout.simple_spinner_item, PreferenceManager.getDefaultSharedPreferences(this));
    viewByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    viewBySpinner.setAdapter(viewByAdapter);
    viewBySpinner.setOnItemSelectedListener(viewBySelectedListener);

    // The filter spinner gets its adapter later, from updateFilterAdapter.
    filterSpinner = (Spinner) findViewById(R.id.spinner_filter);  

    Resources r = this.getResources();
    sortEntries = r.getStringArray(R.array.pref_sort_entries);  
    // One adapter is shared by the three order-by spinners, while each spinner keeps its own
    // selection.
    orderByAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sortEntries);
    orderByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    orderBy1Spinner = (Spinner) findViewById(R.id.spinner_orderby1);
    orderBy1Spinner.setAdapter(orderByAdapter);
    // These defaults stand when onResume finds no saved settings; getPosition returns -1 for a
    // name not in the list.
    orderBy1Spinner.setSelection(orderByAdapter.getPosition("Importance"));
    orderBy2Spinner = (Spinner) findViewById(R.id.spinner_orderby2);
    orderBy2Spinner.setAdapter(orderByAdapter);
    orderBy2Spinner.setSelection(orderByAdapter.getPosition("Alphabetical"));    
    orderBy3Spinner = (Spinner) findViewById(R.id.spinner_orderby3);
    orderBy3Spinner.setAdapter(orderByAdapter);
    orderBy3Spinner.setSelection(orderByAdapter.getPosition("Alphabetical"));
    
    styleSpinner = (Spinner) findViewById(R.id.spinner_style);
    styleAdapter = new ArrayAdapter<ListItem>(this, android.R.layout.simple_spinner_item, styles);
    styleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
    styleSpinner.setAdapter(styleAdapter);
    // The activity itself listens to the style spinner, so onItemSelected can show or hide the
    // second and third meta spinners.
    styleSpinner.setOnItemSelectedListener(this);
    
    metaFieldEntries = r.getStringArray(R.array.pref_meta_field_entries);       
    metaFieldAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, metaFieldEntries);
    metaFieldAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
    meta1Spinner =  (Spinner) findViewById(R.id.spinner_meta1);
    meta1Spinner.setAdapter(metaFieldAdapter);
    // Default meta fields: the first is Auto and the other two are None.
    meta1Spinner.setSelection(metaFieldAdapter.getPosition("Auto")); 
    meta2Spinner =  (Spinner) findViewById(R.id.spinner_meta2);
    meta2Spinner.setAdapter(metaFieldAdapter);
    meta2Spinner.setSelection(metaFieldAdapter.getPosition("None")); 
    meta3Spinner =  (Spinner) findViewById(R.id.spinner_meta3);
    meta3Spinner.setAdapter(metaFieldAdapter);
    meta3Spinner.setSelection(metaFieldAdapter.getPosition("None")); 
    
    recentlyCompletedCheckBox = (CheckBox) findViewById(R.id.recently_completed_tasks);  
    // Each checkbox's left padding is replaced by an indent from CompatUtils, and its other
    // padding is kept.
    recentlyCompletedCheckBox.setPadding(CompatUtils.getCheckBoxIndent(getApplicationContext(), recentlyCompletedCheckBox), recentlyCompletedCheckBox.getPaddingTop(), recentlyCompletedCheckBox.getPaddingRight(), recentlyCompletedCheckBox.getPaddingBottom());  
    negativePriorityCheckBox = (CheckBox) findViewById(R.id.negative_priority_tasks);  
    negativePriorityCheckBox.setPadding(CompatUtils.getCheckBoxIndent(getApplicationContext(), negativePriorityCheckBox), negativePriorityCheckBox.getPaddingTop(), negativePriorityCheckBox.getPaddingRight(), negativePriorityCheckBox.getPaddingBottom());  
    futureTasksCheckBox = (CheckBox) findViewById(R.id.future_tasks);  
    futureTasksCheckBox.setPadding(CompatUtils.getCheckBoxIndent(getApplicationContext(), futureTasksCheckBox), futureTasksCheckBox.getPaddingTop(), futureTasksCheckBox.getPaddingRight(), futureTasksCheckBox.getPaddingBottom());  
    deferredTasksCheckBox = (CheckBox) findViewById(R.id.deferred_tasks);    
    deferredTasksCheckBox.setPadding(CompatUtils.getCheckBoxIndent(getApplicationContext(), deferredTasksCheckBox), deferredTasksCheckBox.getPaddingTop(), deferredTasksCheckBox.getPaddingRight(), deferredTasksCheckBox.getPaddingBottom());  
    showAddButtonCheckBox = (CheckBox) findViewById(R.id.show_add_button);    
    showAddButtonCheckBox.setPadding(CompatUtils.getCheckBoxIndent(getApplicationContext(), showAddButtonCheckBox), showAddButtonCheckBox.getPaddingTop(), showAddButtonCheckBox.getPaddingRight(), showAddButtonCheckBox.getPaddingBottom());  
    
    // managedQuery ties the cursor to this activity's lifecycle.
    if (uri != null) {
      cursor = managedQuery(uri, WidgetsContract.columnMap.keySet().toArray(new String[]{} ), null, null, null);
    }

  } // onCreate
  
  @Override
  protected int getLayoutId() {
    return R.layout.widget_edit_activity;
  }
  
  /**
   * Builds the filter adapter for the view-by item at position and installs it only when its class
   * differs from the current adapter's. Reselecting a view-by whose adapter has the same class
   * therefore keeps the filter spinner and its selection. A negative position, such as -1 from a
   * failed lookup, is treated as 0.
   */
  private void updateFilterAdapter(int position) {
    Log.d(TAG, "viewBySelected:position=" + position);
    if (position < 0)
      position = 0;
    FilterItem selectedViewBy = viewByAdapter.getItem(position);
    // Get the filter Adapter that matches this viewBy object, and replace the existing adapter.
    ArrayAdapter<? extends ListItem> adapter = selectedViewBy.createAdapter(this, R.layout.navigation_spinner_item, false);
    if (filterAdapter != null
        && adapter.getClass().equals(filterAdapter.getClass())) {
      Log.d(TAG, "same filter adapter, not doing anything");
    } else {
      Log.d(TAG, "new filter adapter");
      filterAdapter = adapter;

      filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      filterSpinner.setAdapter(filterAdapter);
    }

  }
  
  /**
   * Runs on every resume, so the controls are reloaded from the saved or default settings each
   * time.
   */
  @Override
  protected void onResume() {
    super.onResume();
    
    setActionBarTitle("Widget Settings");

    
    Widget widget = null; 
    // Non-empty JSON passed in takes precedence over the stored row; an empty string falls through
    // to the cursor.
    if (localEdit != null && localEdit.length() > 0) {
      widget = Widget.fromJson(localEdit);
    } else if (cursor != null && cursor.getCount() > 0) {
      cursor.moveToFirst();
      widget = new Widget();
      widget.setFromCursor(cursor);
    }
    if (widget != null) {     
      // updateFilterAdapter is called directly so that filterAdapter matches the saved view-by
      // before indexOfId looks up the saved filter id.
      viewBySpinner.setSelection(viewByAdapter.indexOf(widget.viewBy));
      updateFilterAdapter(viewByAdapter.indexOf(widget.viewBy));
      filterSpinner.setSelection(indexOfId(filterAdapter, widget.filter));
      
      // Sort and meta fields are matched by their stored name.
      orderBy1Spinner.setSelection(orderByAdapter.getPosition(widget.firstOrderBy));
      orderBy2Spinner.setSelection(orderByAdapter.getPosition(widget.secondOrderBy));
      orderBy3Spinner.setSelection(orderByAdapter.getPosition(widget.thirdOrderBy));
      // Style is matched by id; an unknown id selects the first style.
      styleSpinner.setSelection(indexOfId(styleAdapter, widget.style));
      meta1Spinner.setSelection(metaFieldAdapter.getPosition(widget.meta1));
      meta2Spinner.setSelection(metaFieldAdapter.getPosition(widget.meta2));
      meta3Spinner.setSelection(metaFieldAdapter.getPosition(widget.meta3));
      
      recentlyCompletedCheckBox.setChecked(widget.showRecentlyCompleted);
      negativePriorityCheckBox.setChecked(widget.showNegativePriority);
      futureTasksCheckBox.setChecked(widget.showFuture);
      deferredTasksCheckBox.setChecked(widget.showDeferred);
      showAddButtonCheckBox.setChecked(widget.showAddButton);

    } else {
     // With no saved settings, the defaults are the Main view, the Hotlist filter and the add
     // button shown.
     viewBySpinner.setSelection(viewByAdapter.indexOf("Main"));
     updateFilterAdapter(viewByAdapter.indexOf("Main"));
     filterSpinner.setSelection(indexOfName(filterAdapter,"Hotlist"));
     showAddButtonCheckBox.setChecked(true);
    }
  }

  /**
   * Copies each control into widget by its selected position. Fields with no control keep their
   * previous value, and showSettingsButton is always set to true.
   */
  private void saveToWidget(Widget widget) {
    
    int selectedItem = viewBySpinner.getSelectedItemPosition();
    // View-by is stored as the item's text, filter and style by id, and the sort and meta fields
    // by their entry string.
    widget.viewBy = viewByAdapter.getItem(selectedItem).toString();    
    widget.filter = filterAdapter.getItem(filterSpinner.getSelectedItemPosition()).id;
    widget.showRecentlyCompleted = recentlyCompletedCheckBox.isChecked();
    widget.showNegativePriority = negativePriorityCheckBox.isChecked();
    widget.showFuture = futureTasksCheckBox.isChecked();
    widget.showDeferred = deferredTasksCheckBox.isChecked();
    // Each spinner position is used as an index into the same array that backs its adapter.
    widget.firstOrderBy = sortEntries[orderBy1Spinner.getSelectedItemPosition()];
    widget.secondOrderBy = sortEntries[orderBy2Spinner.getSelectedItemPosition()];
    widget.thirdOrderBy = sortEntries[orderBy3Spinner.getSelectedItemPosition()];
    widget.meta1 = metaFieldEntries[meta1Spinner.getSelectedItemPosition()];
    widget.meta2 = metaFieldEntries[meta2Spinner.getSelectedItemPosition()];
    widget.meta3 = metaFieldEntries[meta3Spinner.getSelectedItemPosition()];    
    // The style id is narrowed to int for the widget's style field.
    widget.style = (int) styleAdapter.getItem(styleSpinner.getSelectedItemPosition()).id;
    widget.showAddButton = showAddButtonCheckBox.isChecked();    
    widget.showSettingsButton = true;  
  }

  // For the style spinner: shows or hides the extra meta field spinners.
  @Override
  public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    // Only the style spinner is handled here. Compact hides meta2 and meta3, comfortable shows
    // them, and any other id leaves their visibility unchanged.
    if (parent == styleSpinner) {
      ListItem item = (ListItem) styleSpinner.getItemAtPosition(position);  
      if (item.id == Widget.STYLE_COMFORTABLE) {
        findViewById(R.id.spinner_meta2).setVisibility(View.VISIBLE);
        findViewById(R.id.spinner_meta3).setVisibility(View.VISIBLE);
      } else if (item.id == Widget.STYLE_COMPACT) {
        findViewById(R.id.spinner_meta2).setVisibility(View.GONE);
        findViewById(R.id.spinner_meta3).setVisibility(View.GONE);        
      }
      
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.widget_edit, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Done has three outcomes: a local edit returns JSON to the caller, an existing row is updated
    // in place, and otherwise a new row is inserted for appWidgetId.
    if (item.getItemId() == R.id.menu_done) {

      Log.d(TAG, "onClick:mAppWidgetId=" + this.appWidgetId);
      Widget widget = new Widget();
      if (localEdit != null) {
        // Local edit: hand the settings back as a plug-in result bundle, based on the row being
        // edited, else on the settings passed in
        if (cursor != null && cursor.moveToFirst()) {
          widget.setFromCursor(cursor);
        } else if (localEdit.length() > 0) {
          widget = Widget.fromJson(localEdit);
        }
        saveToWidget(widget);

        Intent resultIntent = new Intent();
        Bundle resultBundle = new Bundle();
        // The whole widget is serialised with Gson under the WIDGET key.
        resultBundle.putString("WIDGET", new Gson().toJson(widget));
        resultIntent.putExtra(
            "com.twofortyfouram.locale.intent.extra.BUNDLE",
            resultBundle);
        // The blurb is a readable summary; for example, view-by Main and filter Hotlist give
        // "Widget: Main->Hotlist".
        resultIntent.putExtra(
            "com.twofortyfouram.locale.intent.extra.BLURB",
            "Widget: " + widget.viewBy + "->" + filterAdapter.getItem(filterSpinner.getSelectedItemPosition()).name);

        setResult(RESULT_OK, resultIntent);
        finish();
      } else if (uri != null) {
        // The stored row is loaded first, so columns that saveToWidget does not set keep their
        // stored values in the update.
        widget.setFromCursor(cursor);
        saveToWidget(widget);

        getContentResolver().update(uri, widget.getContentValues(), null, null);        
        finish();
      } else if (item.getItemId() == android.R.id.home) {
        onBackPressed();  
        finish();
      } else {
        // For a new widget, the row is keyed by appWidgetId, and the widget is drawn at once with
        // the new settings.
        saveToWidget(widget);
        widget.widget_id = appWidgetId;     
        getContentResolver().insert(WidgetsContract.contentUri,
            widget.getContentValues());

        MyToodleWidgetProvider.updateAppWidget(this, AppWidgetManager.getInstance(this),
            appWidgetId);
        // Make sure we pass back the original appWidgetId
        Intent resultIntent = new Intent();
        // The result carries RESULT_OK with the same id that was received.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            appWidgetId);
        setResult(RESULT_OK, resultIntent);

        finish();
      }
    
    } else if (item.getItemId() == R.id.menu_cancel) {
      // Cancel keeps the cancelled result and closes.
      setResult(RESULT_CANCELED);
      finish();
    } else if (item.getItemId() == android.R.id.home) {
      // The Up arrow behaves like Back.
      onBackPressed();
      finish();
    }

    // The superclass also receives every item, including those handled above.
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onBackPressed() {  
    super.onBackPressed();
  }
  
  
  /**
   * Style choices for the style spinner, whose ids are the Widget style constants that
   * onItemSelected and saveToWidget use. As a field initialiser, it exists before onCreate builds
   * styleAdapter.
   */
  private ListItem[] styles = {
      new ListItem(Widget.STYLE_COMFORTABLE, "Comfortable"), 
      new ListItem(Widget.STYLE_COMPACT, "Compact"),};
  

}// class
