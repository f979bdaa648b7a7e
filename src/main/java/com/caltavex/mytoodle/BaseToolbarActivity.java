/*
 * Base for screens that share one toolbar layout. onCreate inflates the subclass's layout, makes
 * its toolbar the support action bar, adds a tinted spinner to the toolbar, then looks up the
 * title bar and the done bar. The title bar and the done bar are shown one at a time, and
 * switchBars swaps them and sets the home button to match. The spinner and the title bar are also
 * shown one at a time through showSpinner, which the title, subtitle and spinner setters all call.
 * Subclasses can reroute the back key through two hooks.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public abstract class BaseToolbarActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    protected LinearLayout titleBar;
    protected TextView titleView;
    protected TextView subTitleView;

    protected View spinnerView;
    protected Spinner spinner;

    protected LinearLayout doneBar;
    protected TextView doneBarTitle;
    protected TextView doneButton;
    protected TextView cancelButton;

    /**
     * True while the done bar is showing in place of the title bar; getEditMode only reports the
     * done-bar title in that state.
     */
    protected boolean selecting;
    /**
     * Set once in onCreate; large and extra-large screen size classes both count, because their
     * constants are at or above SCREENLAYOUT_SIZE_LARGE.
     */
    protected boolean isLargeScreen;

    /**
     * The layout must contain titleBar and doneBar, because setSelectionMode at the end of
     * onCreate uses both without null checks; the toolbar and its spinner are optional.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        this.toolbar = findViewById(R.id.toolbar);
        // Without a toolbar the spinner field stays null, so the spinner methods must not be
        // called on such a screen.
        if (toolbar != null) {
            setUpActionBar();
            addToolbarSpinner();
        }

        this.titleBar = findViewById(R.id.titleBar);
        this.titleView = findViewById(R.id.toolbarTitle);
        this.subTitleView = findViewById(R.id.subTitle);

        this.doneBar = findViewById(R.id.doneBar);
        cancelButton = findViewById(R.id.donebar_cancel);
        doneButton = findViewById(R.id.donebar_done);
        doneBarTitle = findViewById(R.id.donebarTitle);

        // Keeps only the size-class bits of screenLayout, so that extra-large (4) also passes the
        // comparison against large (3).
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        isLargeScreen = (size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Starts outside selection mode, which also picks the back-arrow or menu icon for the home
        // button.
        setSelectionMode(false);
    }

    public void setSaveEnabled(boolean enable) {
        doneButton.setEnabled(enable);
        // INVISIBLE rather than GONE keeps the button's space, so the rest of the done bar does
        // not shift when saving is toggled.
        doneButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Outside selection mode the menu icon is used only on a large screen when isBackAsMenu is
     * false; for example, a phone always gets the back arrow. In selection mode the home button is
     * turned off so that the done bar's own buttons are the only way out.
     */
    protected void switchBars(boolean isSelecting, boolean isBackAsMenu) {
        selecting = isSelecting;
        ActionBar actionBar = getSupportActionBar();
        if (selecting) {
            titleBar.setVisibility(View.GONE);
            doneBar.setVisibility(View.VISIBLE);
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        } else {
            titleBar.setVisibility(View.VISIBLE);
            doneBar.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (isLargeScreen && !isBackAsMenu) {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_action_menu);
                } else {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
                }
            }
        }
    }

    protected void setSelectionMode(boolean isOn) {
        // Always passes false, so large screens show the menu icon when selection ends.
        switchBars(isOn, false);
    }

    private void setUpActionBar() {
        if (this.toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar is not null here because setSupportActionBar has just installed
            // the toolbar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
        }
    }

    private void addToolbarSpinner() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the toolbar so that its layout params resolve, but not attached; the
        // next lines add it with MATCH_PARENT params.
        spinnerView = inflater.inflate(R.layout.actionbar_spinner, toolbar, false);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        toolbar.addView(spinnerView, lp);
        spinner = spinnerView.findViewById(R.id.actionbar_spinner);
        spinner.setVisibility(View.VISIBLE);
        tintSpinner(this, spinner);
    }

    private static void tintSpinner(Context context, Spinner spinner) {
        Drawable.ConstantState cs = spinner.getBackground().getConstantState();
        Drawable spinnerDrawable = cs.newDrawable();
        // SRC_ATOP paints dark blue only where the background already has pixels, so the arrow
        // shape stays and only its colour changes.
        spinnerDrawable.setColorFilter(ContextCompat.getColor(context, R.color.darkblue), PorterDuff.Mode.SRC_ATOP);
        spinner.setBackground(spinnerDrawable);
    }

    /**
     * Shows either the spinner or the title bar, never both.
     */
    private void showSpinner(boolean show) {
        if (show) {
            spinner.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.GONE);
        } else {
            spinner.setVisibility(View.GONE);
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless both arguments are non-null. The handler is installed only if the
     * spinner has no listener yet, so a later call keeps the first handler while still swapping
     * the adapter.
     */
    protected void setSpinnerAdapter(SpinnerAdapter adapter, NavigationDrawer onClickHandler) {
        if (adapter != null && onClickHandler != null) {
            spinner.setAdapter(adapter);
            if (spinner.getOnItemSelectedListener() == null) {
                spinner.setOnItemSelectedListener(onClickHandler);
            }
            showSpinner(true);
        }
    }

    protected void selectSpinnerItem(int pos) {
        setSpinnerSelection(pos, true);
    }

    /**
     * With show set to false the selection still moves, but the title bar is shown in place of the
     * spinner.
     */
    protected void setSpinnerSelection(int pos, boolean show) {
        showSpinner(show);
        spinner.setSelection(pos);
    }

    public void setActionBarTitle(String title) {
        // A plain title replaces the spinner. The subtitle is only ever hidden here; setSubtitle
        // is what makes it visible again.
        showSpinner(false);
        if (titleView != null) {
            titleView.setText(title);
            // Hide the subtitle when it has no text
            String subTitle = subTitleView.getText().toString();
            if (subTitle.isEmpty()) {
                subTitleView.setVisibility(View.GONE);
            }
        }
    }

    public void setSubtitle(String title) {
        showSpinner(false);
        if (subTitleView != null) {
            subTitleView.setText(title);
            subTitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the done-bar title while selecting and an empty string otherwise.
     */
    public String getEditMode() {
        return selecting ? doneBarTitle.getText().toString() : "";
    }

    /**
     * Subclasses override both hooks; while this returns true, onBackIntercepted runs in place of
     * the default back handling.
     */
    protected boolean isBackInterceptEnabled() {
        return false;
    }

    protected void onBackIntercepted() { }

    @Override
    public void onBackPressed() {
        if (isBackInterceptEnabled()) {
            onBackIntercepted();
        } else {
            super.onBackPressed();
        }
    }

    public interface OnDoneListener {
        void onDone();
    }
}
