/*
 * Opens one of four list screens by its position in the list view. Each nested activity is a
 * UriListActivity bound to one provider table, its name column and a title, and LISTS maps a
 * clicked position to its class.
 */
package com.caltavex.mytoodle;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.caltavex.mytoodle.provider.ContextTable;
import com.caltavex.mytoodle.provider.FolderTable;
import com.caltavex.mytoodle.provider.GoalTable;
import com.caltavex.mytoodle.provider.LocationTable;

/**
 * Lists the folders, contexts, goals and locations screens; each is a UriListActivity whose + and
 * tap open OrganizeEditActivity.
 */
public class OrganizeActivity extends BaseToolbarActivity implements AdapterView.OnItemClickListener {

    /** In the order of R.array.organize_entries. */
    private static final Class<?>[] LISTS = {
            FolderListActivity.class, ContextListActivity.class, GoalListActivity.class, LocationListActivity.class };

    /**
     * A static nested class with a public no-argument constructor, so Android can create it from
     * an intent.
     */
    public static class FolderListActivity extends UriListActivity {
        public FolderListActivity() {
            super(FolderTable.contentUri, FolderTable.COL_NAME, "Folders");
        }
    }

    public static class ContextListActivity extends UriListActivity {
        public ContextListActivity() {
            super(ContextTable.contentUri, ContextTable.COL_NAME, "Contexts");
        }
    }

    public static class GoalListActivity extends UriListActivity {
        public GoalListActivity() {
            super(GoalTable.contentUri, GoalTable.COL_NAME, "Goals");
        }
    }

    public static class LocationListActivity extends UriListActivity {
        public LocationListActivity() {
            super(LocationTable.contentUri, LocationTable.COL_NAME, "Locations");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ListView) findViewById(android.R.id.list)).setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.organize_activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.menu_organize));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes LISTS directly, so the list entries and LISTS must have the same
        // order and length; a position past the array's end throws.
        startActivity(new Intent(this, LISTS[position]));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
