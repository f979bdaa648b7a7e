/*
 * Settings screen: onCreate puts SettingsFragment into the preference container. SettingsFragment
 * calls back onCategorySelected, which swaps in that category's nested screen and pushes the swap
 * onto the back stack, so Back or the up arrow returns to the category list.
 */
package com.caltavex.mytoodle;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Settings screen: hosts SettingsFragment, and opens the nested screen of each category clicked
 * there on the back stack.
 */
public class AccountPreferenceActivity extends BaseToolbarActivity implements SettingsFragment.OnSettingsCategoryListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragments and back stack itself;
        // replacing here would throw that restored state away.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.preference_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.account_preference_activity;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.menu_settings));
    }

    @Override
    public void onCategorySelected(int categoryNumber) {
        getFragmentManager().beginTransaction()
                .replace(R.id.preference_container, AccountNestedPreferenceFragment.newInstance(categoryNumber))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as Back, popping a nested screen first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
