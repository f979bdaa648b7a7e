/*
 * Reuses AboutActivity's layout, title handling and up arrow, changing only the body text and the
 * title string.
 */
package com.caltavex.mytoodle;

/**
 * Shows the documentation text under a title bar, as AboutActivity shows its own.
 */
public class DocumentationActivity extends AboutActivity {

    @Override
    protected CharSequence getBody() {
        return getString(R.string.documentation_text);
    }

    @Override
    protected int getTitleId() {
        return R.string.menu_documentation;
    }
}
