/*
 * Lists every stored widget configuration and opens the edit screen for the one tapped. Each row's
 * label comes from its view_by and context columns: the view-by name is looked up in a FilterList,
 * that item's filter adapter is built, and the filter with the stored context id supplies the
 * name, giving text such as "Main -> Hotlist". A tap starts ACTION_EDIT on that row's content URI
 * and passes on any local-edit extra. For a local edit, the child's result is handed straight back
 * and this list closes.
 */
package com.caltavex.mytoodle.widget;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.caltavex.mytoodle.BaseToolbarActivity;
import com.caltavex.mytoodle.ListItem;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.filter.FilterItem;
import com.caltavex.mytoodle.filter.FilterList;
import com.caltavex.mytoodle.provider.WidgetsContract;

public class WidgetListActivity extends BaseToolbarActivity implements
    OnItemClickListener {
  /**
   * Holds every widget row, managed with the activity's lifecycle.
   */
  private Cursor cursor;
  private String localEdit;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // Null unless the screen was started for a local edit; it is forwarded to the edit screen and
    // decides what onActivityResult does.
    localEdit = intent.getStringExtra("com.caltavex.mytoodle.LOCAL_EDIT");
    cursor = getContentResolver().query(WidgetsContract.contentUri, null, null, null, null);
    startManagingCursor(cursor);
    SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                  this,
                  android.R.layout.simple_list_item_1,
                  cursor, 
                  new String[]{"widget_id"},
                  new int[]{android.R.id.text1});
    // The binder replaces the raw widget_id text with a "view-by -> filter" label.
    adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int column) {
          if (view.getId() == android.R.id.text1) {
            String viewBy = cursor.getString(cursor
                .getColumnIndex("view_by"));
            Long context = cursor.getLong(cursor
                .getColumnIndex("context"));
            // A fresh FilterList, built with no preferences, is created for each bound row.
            FilterList viewByAdapter = new FilterList(WidgetListActivity.this, android.R.layout.simple_spinner_item, null);
            FilterItem selectedViewBy = viewByAdapter.findByName(viewBy);
            
            ArrayAdapter<? extends ListItem> adapter = selectedViewBy.createAdapter(WidgetListActivity.this, R.layout.navigation_spinner_item, false);
            // indexOfId falls back to position 0, so an unknown context id shows the first
            // filter's name.
            ListItem item = adapter.getItem(WidgetEditActivity.indexOfId(adapter, context));
            String filterName = item.name;
            
            ((TextView) view).setText(viewBy + " -> " + filterName);
            return true;
          }
          // Other views get the adapter's default binding.
          return false;
        }});

    ListView listView = (ListView) findViewById(android.R.id.list);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
  }
  
  @Override
  protected int getLayoutId() {
    return R.layout.list_activity;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    // id is the row's _id taken from the cursor, so the URI names that widget row.
    Uri uri = ContentUris.withAppendedId(
        WidgetsContract.contentUri, id);
    Intent intent = new Intent(Intent.ACTION_EDIT, uri);

    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("com.caltavex.mytoodle.LOCAL_EDIT", localEdit);

    startActivityForResult(intent, 0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent returnIntent) {
    // Without a local edit, the result is ignored and the list stays open.
    if (localEdit != null) { // local edit: pass the result straight back
      setResult(resultCode, returnIntent);
      finish();
    }
  }

}
