/*
 * Shows a text screen: onCreate puts getBody's text into the layout's text view, and onResume sets
 * the title from getTitleId, so a subclass changes both by overriding only those two methods.
 */
package com.caltavex.mytoodle;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name and what it is for under a title bar.
 */
public class AboutActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.text)).setText(getBody());
    }

    protected CharSequence getBody() {
        // App name, a blank line, then the about text.
        return getString(R.string.app_name) + "\n\n" + getString(R.string.about_text);
    }

    protected int getTitleId() {
        return R.string.menu_about;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.text_activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(getString(getTitleId()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
