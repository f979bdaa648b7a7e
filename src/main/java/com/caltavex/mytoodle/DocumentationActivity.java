package com.caltavex.mytoodle;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the documentation text under a title bar.
 */
public class DocumentationActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.text)).setText(R.string.documentation_text);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.text_activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.documentation_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
