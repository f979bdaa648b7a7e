/*
 * Base screen that lists the non-deleted rows of one content URI, shows the sort column as each
 * row's text, and orders rows by that column without regard to case. Subclasses pass the URI,
 * column and title to the constructor. Tapping a row starts ACTION_EDIT on that row's URI, and the
 * floating add button starts ACTION_INSERT on the list URI. The list is queried once in onCreate,
 * and the activity manages the cursor's lifecycle.
 */
package com.caltavex.mytoodle;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Loads a simple text list based on the Uri provided by a subclass
 * and uses it to view and edit a bit of meta data onto the list.
 */
public abstract class UriListActivity extends BaseToolbarActivity implements AdapterView.OnItemClickListener {
    private Uri listUri;
    private String title;
    private String sortColumn;

    /**
     * Android creates activities through a no-argument constructor, so each subclass needs a
     * public one that calls this constructor.
     */
    protected UriListActivity(Uri listUri, String sortColumn, String title) {
        this.listUri = listUri;
        this.sortColumn = sortColumn;
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sort column is both the column shown and the ORDER BY key, with COLLATE NOCASE, so
        // "apple" and "Banana" sort alphabetically.
        Cursor cursor = getContentResolver().query(listUri, null, "localdeleted=?", new String[]{"0"}, sortColumn + " COLLATE NOCASE ");
        startManagingCursor(cursor);

        // A cursor adapter needs an _id column in the cursor, and that value arrives as the id in
        // onItemClick.
        SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                cursor,
                new String[]{sortColumn},
                new int[]{android.R.id.text1});
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        ((ImageButton)findViewById(R.id.add_floating_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_INSERT, listUri));
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(title);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        switch (item.getItemId()) {
            // The toolbar's home or up button behaves like the back button.
            case android.R.id.home: {
                onBackPressed();
                rv = true;
                break;
            }
            default: {
                rv = super.onOptionsItemSelected(item);
            }
        }
        return rv;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        // The row's _id is appended to the list URI, for example id 42 gives the list URI followed
        // by "/42".
        Uri uri = ContentUris.withAppendedId(listUri, id);
        startActivity(new Intent(Intent.ACTION_EDIT, uri));
    }
}
