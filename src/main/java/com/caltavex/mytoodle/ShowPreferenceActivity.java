/*
 * Lets the user choose which tasks a view shows: tasks with negative priority, future tasks,
 * deferred tasks, a subtasks mode, a recently completed mode and, when those fields are in use, a
 * set of contexts and tags. Checkbox and radio state is read from the "show_preference" store in
 * onResume and written back in onPause, and every key is scoped by the "viewby" extra through
 * PreferenceHelper. Contexts and tags load off the main thread through two AsyncTaskLoaders, ids 1
 * and 2, that attach BadgeCounter counts. When a load ends, its rows are built first and the
 * stored choice is checked second. While a started loader has not yet shown its rows, the save of
 * that choice is skipped.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.caltavex.mytoodle.adapter.ContextSpinnerAdapter;
import com.caltavex.mytoodle.adapter.TagSpinnerAdapter;
import com.caltavex.mytoodle.provider.BadgeCounter;
import com.caltavex.mytoodle.util.IconFont;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShowPreferenceActivity extends BaseToolbarActivity {
    private RadioGroup subtasksGroup;
    private RadioGroup recentTasksGroup;
    private CheckBox negativePriorityBox;
    private CheckBox futureBox;
    private CheckBox deferredBox;

    /**
     * Maps each context id to the checkbox of its row. showContexts rebuilds it, and
     * restoreContexts, saveContexts and the All, None and Invert buttons read it.
     */
    private Map<Long, CheckBox> contextBoxes = new HashMap<Long, CheckBox>();
    /**
     * Keyed by tag name, so two rows with the same name share one entry and the later box replaces
     * the earlier.
     */
    private Map<String, CheckBox> tagBoxes = new HashMap<String, CheckBox>();
    /**
     * Stays null until the first context load is shown, and saveContexts uses that to tell whether
     * rows exist yet.
     */
    private LinearLayout contextList;
    private LinearLayout tagList;
    private Button contextNoneButton;
    private Button contextAllButton;
    private Button contextInvertButton;
    private Button tagNoneButton;
    private Button tagAllButton;
    private Button tagInvertButton;
    /**
     * Loaded once in onCreate from the "minicons.ttf" asset and set on the icon view of every
     * context and tag row.
     */
    private Typeface minicon;
    /**
     * Comes from the "viewby" extra, or stays null when the intent lacks it. Every read and write
     * through PreferenceHelper passes it as the scope.
     */
    private String viewBy;

    /**
     * Holds one context row: its id, its display name and the badge count that BadgeCounter gives
     * for that id.
     */
    class ContextItem {
        private long id;
        public String name;
        private int count;
    }

    /**
     * Callbacks for loader id 1, which is started in onCreate only when the context field is in
     * use.
     */
    private LoaderManager.LoaderCallbacks<List<ContextItem>> contextLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<ContextItem>>() {

                @Override
                public Loader<List<ContextItem>> onCreateLoader(int id, Bundle args) {
                    return new AsyncTaskLoader<List<ContextItem>>(ShowPreferenceActivity.this) {

                        @Override
                        public List<ContextItem> loadInBackground() {
                            return loadContextItems();
                        }

                        public List<ContextItem> loadContextItems() {
                            BadgeCounter badgeCounter = BadgeCounter.getInstance();
                            // Initialises the shared BadgeCounter with this activity before
                            // counting. onCreate also does this on the main thread.
                            badgeCounter.init(ShowPreferenceActivity.this);
                            return loadContexts(badgeCounter);
                        }

                        @Override
                        protected void onStartLoading() {
                            super.onStartLoading();
                            // AsyncTaskLoader does no work on start by default. Without forceLoad,
                            // loadInBackground would never run. Each start therefore reloads
                            // rather than reusing an earlier result.
                            forceLoad();
                        }
                    };
                }

                @Override
                public void onLoadFinished(Loader<List<ContextItem>> loader, List<ContextItem> data) {
                    // The order matters: restoreContexts looks boxes up in contextBoxes, which
                    // only showContexts fills.
                    findViewById(R.id.context_loading).setVisibility(View.GONE);
                    showContexts(data);
                    restoreContexts();
                }

                // No result is held outside the loader, so there is nothing to drop on reset.
                @Override
                public void onLoaderReset(Loader<List<ContextItem>> loader) {
                }

            };

    /**
     * Holds one tag row: its name and the badge count that BadgeCounter gives for the adapter's
     * item.
     */
    class TagItem {
        public String name;
        private int count;
    }

    /**
     * Callbacks for loader id 2, which is started in onCreate only when the tag field is in use.
     */
    private LoaderManager.LoaderCallbacks<List<TagItem>> tagLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<TagItem>>() {

                @Override
                public Loader<List<TagItem>>  onCreateLoader(int id, Bundle args) {
                    return new AsyncTaskLoader<List<TagItem>>(ShowPreferenceActivity.this) {

                        @Override
                        public List<TagItem> loadInBackground() {
                            return loadTagItems();
                        }

                        public List<TagItem> loadTagItems() {
                            BadgeCounter badgeCounter = BadgeCounter.getInstance();
                            // Initialises the shared BadgeCounter on the loader thread before tag
                            // counts are read.
                            badgeCounter.init(ShowPreferenceActivity.this);
                            return loadTags(badgeCounter);
                        }

                        @Override
                        protected void onStartLoading() {
                            super.onStartLoading();
                            // Forces a background load on each start, as for the context loader.
                            forceLoad();
                        }
                    };
                }

                @Override
                public void onLoadFinished(Loader<List<TagItem>> loader, List<TagItem> data) {
                    // Rows must exist before restoreTags can find their boxes, so showTags runs
                    // first.
                    findViewById(R.id.tag_loading).setVisibility(View.GONE);
                    showTags(data);
                    restoreTags();
                }

                @Override
                public void onLoaderReset(Loader<List<TagItem>> loader) {
                }
    };

    /**
     * Sets up the static controls and starts only the loaders whose fields are flagged as used.
     * The saved values are applied later, in onResume, and, for contexts and tags, when their
     * loads finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            viewBy = intent.getStringExtra("viewby");
        }

        negativePriorityBox = (CheckBox) findViewById(R.id.negative_priority);
        // Moves the text past the box by the indent that CompatUtils computes, and keeps the other
        // three paddings as they are.
        negativePriorityBox.setPadding(
                CompatUtils.getCheckBoxIndent(getApplicationContext(), negativePriorityBox),
                negativePriorityBox.getPaddingTop(),
                negativePriorityBox.getPaddingRight(),
                negativePriorityBox.getPaddingBottom());
        futureBox = (CheckBox) findViewById(R.id.future);
        futureBox.setPadding(
                CompatUtils.getCheckBoxIndent(getApplicationContext(), futureBox),
                futureBox.getPaddingTop(),
                futureBox.getPaddingRight(),
                futureBox.getPaddingBottom());
        deferredBox = (CheckBox) findViewById(R.id.deferred);
        deferredBox.setPadding(
                CompatUtils.getCheckBoxIndent(getApplicationContext(), deferredBox),
                deferredBox.getPaddingTop(),
                deferredBox.getPaddingRight(),
                deferredBox.getPaddingBottom());
        subtasksGroup = (RadioGroup) findViewById(R.id.subtasks);
        recentTasksGroup = (RadioGroup) findViewById(R.id.recenttasks);

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // A missing "preference_pro" reads as 0, which hides the subtasks group and its title.
        // savePreferences still writes a subtasks value from the hidden group.
        if (sharedPref.getInt("preference_pro", 0) == 0) {
            subtasksGroup.setVisibility(View.GONE);
            findViewById(R.id.subtasks_title).setVisibility(View.GONE);
        }

        minicon = Typeface.createFromAsset(getAssets(), "minicons.ttf");
        BadgeCounter.getInstance().init(this);

        boolean contextUsed =
                sharedPref.getBoolean("preference_fields_used_context", false);
        if (contextUsed) {
            findViewById(R.id.context_container).setVisibility(View.VISIBLE);
            findViewById(R.id.context_loading).setVisibility(View.VISIBLE);
            // Id 1 is the one that saveContexts asks the LoaderManager about. Both places must use
            // the same number.
            getSupportLoaderManager().initLoader(1, null, contextLoaderCallbacks);
        } else {
            // With the field unused no loader exists, so saveContexts goes on and writes the empty
            // set of contexts.
            findViewById(R.id.context_container).setVisibility(View.GONE);
        }

        boolean tagUsed =
                sharedPref.getBoolean("preference_fields_used_tag", false);
        if (tagUsed) {
            findViewById(R.id.tag_container).setVisibility(View.VISIBLE);
            findViewById(R.id.tag_loading).setVisibility(View.VISIBLE);
            getSupportLoaderManager().initLoader(2, null, tagLoaderCallbacks);
        } else {
            findViewById(R.id.tag_container).setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the loader thread. It builds a ContextSpinnerAdapter with the showNoneLast flag and
     * copies each entry's id and name. It asks BadgeCounter for a count keyed by the id as text,
     * for example id 42 is looked up as "42".
     */
    private List<ContextItem> loadContexts(BadgeCounter badgeCounter) {
        List<ContextItem> contextItems = new ArrayList<ContextItem>();

        ContextSpinnerAdapter contextAdapter =
                new ContextSpinnerAdapter(this,
                        android.R.layout.simple_list_item_1,
                        ContextSpinnerAdapter.showNoneLast,
                        null,
                        true);

        // Populate contextItems
        int count = contextAdapter.getCount();
        // An adapter with no entries gives an empty list, and showContexts then shows no rows and
        // leaves contextBoxes empty.
        for (int position = 0; position < count; ++position) {
            ContextItem item = new ContextItem();
            item.id = contextAdapter.getItem(position).id;
            item.name = contextAdapter.getItem(position).name;
            item.count =
                    badgeCounter
                    .getContextCount(String.valueOf(contextAdapter.getItem(position).id));

            contextItems.add(item);
        }

        return contextItems;
    }

    /**
     * Inflates one row per context into list_context, replacing the rows of an earlier load, and
     * records each row's checkbox under the context id. Then it wires the All, None and Invert
     * buttons.
     */
    private void showContexts(List<ContextItem> contextItems) {
        contextList = (LinearLayout) findViewById(R.id.list_context);
        // Clearing the views and the map together keeps them in step, so a reload cannot leave
        // boxes from earlier rows in contextBoxes to be saved or restored.
        contextList.removeAllViews();
        contextBoxes.clear();
        for (ContextItem item : contextItems) {
            LinearLayout layout =
                    (LinearLayout) getLayoutInflater().inflate(
                            R.layout.show_preference_context_item,
                            contextList, false);
            TextView contextView =
                    (TextView) layout
                    .findViewById(R.id.context);
            contextView.setText(item.name);

            TextView badgeView =
                    (TextView) layout
                    .findViewById(R.id.badge);
            badgeView.setText(String.valueOf(item.count));

            TextView contextMinicon =
                    (TextView) layout
                    .findViewById(R.id.task_edit_context_minicon);
            // Each row's box is stored under its context id. If two rows share an id, only the
            // later box stays in the map.
            contextBoxes.put(item.id, (CheckBox) layout
                    .findViewById(R.id.checkbox));
            contextMinicon.setTypeface(minicon);
            contextMinicon.setText(IconFont.getGlyphByAlias("Context"));

            contextList.addView(layout);
        }

        contextAllButton = (Button) findViewById(R.id.context_all);
        contextAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads contextBoxes when clicked, so it acts on the rows of the
                // latest load.
                setAllChecked(contextBoxes.values(), true);
            }
        });
        contextNoneButton = (Button) findViewById(R.id.context_none);
        contextNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllChecked(contextBoxes.values(), false);
            }
        });
        contextInvertButton = (Button) findViewById(R.id.context_invert);
        contextInvertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invertChecked(contextBoxes.values());
            }
        });
    }

    /**
     * Runs on the loader thread. The two adapter flags are combined with a bitwise OR. Each count
     * comes from passing the adapter's whole item to BadgeCounter, not only its name.
     */
    private List<TagItem> loadTags(BadgeCounter badgeCounter) {
        List<TagItem> tagItems = new ArrayList<TagItem>();

        TagSpinnerAdapter tagAdapter =
                new TagSpinnerAdapter(this,
                        android.R.layout.simple_list_item_1,
                        TagSpinnerAdapter.FLAG_NO_TAG_BOTTOM
                        | TagSpinnerAdapter.FLAG_SPLIT_TAGS,
                        true
                        );

        // populate tagItems
        int count = tagAdapter.getCount();
        // Every adapter entry becomes one TagItem, in the adapter's order.
        for (int i = 0; i < count; i++) {
            ListItem item = tagAdapter.getItem(i);
            TagItem tagItem = new TagItem();
            tagItem.name = item.name;
            tagItem.count = badgeCounter.getTagCount(item);
            tagItems.add(tagItem);
        }

        return tagItems;
    }

    private void showTags(List<TagItem> tagItems) {
        tagList = (LinearLayout) findViewById(R.id.list_tag);
        // As for contexts, the rows and the map are cleared together so that they always describe
        // the same load.
        tagList.removeAllViews();
        tagBoxes.clear();
        for (TagItem item : tagItems) {
            LinearLayout layout =
                    (LinearLayout) getLayoutInflater().inflate(
                            R.layout.show_preference_tag_item,
                            tagList, false);
            TextView tagView =
                    (TextView) layout
                    .findViewById(R.id.tag);
            tagView.setText(item.name);

            TextView badgeView =
                    (TextView) layout
                    .findViewById(R.id.badge);
            badgeView.setText(String.valueOf(item.count));

            TextView tagMinicon =
                    (TextView) layout
                    .findViewById(R.id.task_edit_tag_minicon);
            // The tag name is the key that saveTags writes and restoreTags looks up.
            tagBoxes.put(item.name, (CheckBox) layout
                    .findViewById(R.id.checkbox));
            tagMinicon.setTypeface(minicon);
            tagMinicon.setText(IconFont.getGlyphByAlias("Tag"));

            tagList.addView(layout);
        }

        tagAllButton = (Button) findViewById(R.id.tag_all);
        tagAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads tagBoxes when clicked, so it acts on the rows shown last.
                setAllChecked(tagBoxes.values(), true);
            }
        });
        tagNoneButton = (Button) findViewById(R.id.tag_none);
        tagNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllChecked(tagBoxes.values(), false);
            }
        });
        tagInvertButton = (Button) findViewById(R.id.tag_invert);
        tagInvertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invertChecked(tagBoxes.values());
            }
        });
    }

    /**
     * Sets every box in the collection to checked. An empty collection changes nothing.
     */
    private void setAllChecked(Collection<CheckBox> collection, boolean checked) {
        for (CheckBox c : collection) {
            c.setChecked(checked);
        }
    }


    /**
     * Flips each box on its own. For example, two checked boxes and one unchecked box become one
     * checked box and two unchecked boxes.
     */
    private void invertChecked(Collection<CheckBox> collection) {
        for (CheckBox c : collection) {
            c.setChecked(!c.isChecked());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.show_preference_activity;
    }

    /**
     * Reads the three flags, which default to false, and the two modes from "show_preference"
     * under the viewBy scope. A stored mode that matches none of the listed strings leaves its
     * group as it was.
     */
    private void restorePreferences() {
        SharedPreferences pref =
                getSharedPreferences("show_preference", Context.MODE_PRIVATE);
        negativePriorityBox
        .setChecked(PreferenceHelper
                .getScopedBoolean(pref,
                        "preference_show_negative_priority_tasks",
                        viewBy, false));
        futureBox.setChecked(PreferenceHelper.getScopedBoolean(pref,
                "preference_show_future_tasks", viewBy, false));
        deferredBox.setChecked(PreferenceHelper.getScopedBoolean(pref,
                "preference_show_deferred_tasks", viewBy, false));
        // The stored subtasks value is one of "Indented", "Inline" or "Hidden". These strings must
        // match those written in savePreferences exactly.
        String mode = PreferenceHelper.getScopedString(pref,
                "preference_show_subtasks", viewBy, "Inline");
        if (mode.equals("Indented")) {
            subtasksGroup.check(R.id.indented);
        } else if (mode.equals("Inline")) {
            subtasksGroup.check(R.id.inline);
        } else if (mode.equals("Hidden")) {
            subtasksGroup.check(R.id.hidden);
        }
        // Reads the recently completed mode, which defaults to "Hide All", and matches it against
        // the three strings that savePreferences writes.
        mode = PreferenceHelper.getScopedString(pref,
                "preference_show_recently_completed_tasks_v2", viewBy, "Hide All");
        if (mode.equals("Hide All")) {
            recentTasksGroup.check(R.id.hideall);
        } else if (mode.equals("Show All")) {
            recentTasksGroup.check(R.id.showall);
        } else if (mode.equals("Show Recent")) {
            recentTasksGroup.check(R.id.showrecent);
        }
    }

    /**
     * Every value goes into one editor and lands in a single synchronous commit at the end. The
     * same key names and scope as in restorePreferences must be kept.
     */
    private void savePreferences() {
        SharedPreferences pref =
                getSharedPreferences("show_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        PreferenceHelper.putScopedBoolean(pref, ed,
                "preference_show_negative_priority_tasks",
                viewBy, negativePriorityBox
                .isChecked());
        PreferenceHelper.putScopedBoolean(pref, ed, "preference_show_future_tasks",
                viewBy, futureBox.isChecked());
        PreferenceHelper.putScopedBoolean(pref, ed, "preference_show_deferred_tasks",
                viewBy, deferredBox.isChecked());
        switch (subtasksGroup.getCheckedRadioButtonId()) {
            case R.id.hidden: {
                PreferenceHelper.putScopedString(pref, ed,
                        "preference_show_subtasks",
                        viewBy, "Hidden");
                break;
            }
            case R.id.inline: {
                PreferenceHelper.putScopedString(pref, ed,
                        "preference_show_subtasks",
                        viewBy, "Inline");
                break;
            }
            // Covers the indented button and also the case where no button is checked, when
            // getCheckedRadioButtonId returns -1. Both are stored as "Indented".
            default: {
                PreferenceHelper.putScopedString(pref, ed,
                        "preference_show_subtasks",
                        viewBy, "Indented");
                break;
            }
        }
        switch (recentTasksGroup.getCheckedRadioButtonId()) {
            case R.id.showall: {
                PreferenceHelper.putScopedString(pref, ed,
                        "preference_show_recently_completed_tasks_v2",
                        viewBy, "Show All");
                break;
            }
            case R.id.showrecent: {
                PreferenceHelper.putScopedString(pref, ed,
                        "preference_show_recently_completed_tasks_v2",
                        viewBy, "Show Recent");
                break;
            }
            // When "Show Recent" is not checked, any other state, including no button checked, is
            // stored as "Hide All".
            default: {
                PreferenceHelper.putScopedString(pref, ed,
                        "preference_show_recently_completed_tasks_v2",
                        viewBy, "Hide All");
                break;
            }
        }
        // Both calls only add to the same editor, so they must run before the commit.
        saveContexts(pref, ed);
        saveTags(pref, ed);
        ed.commit();
    }

    private void saveContexts(SharedPreferences pref, SharedPreferences.Editor ed) {
        // Until its loader has shown the rows there are no boxes, and the stored choice stays.
        if (contextList == null && getSupportLoaderManager().getLoader(1) != null)
            return;
        // Collects the ids of the checked boxes. A HashSet has no fixed order, so ids 3 and 7 may
        // be joined as "3,7" or as "7,3". No checked box gives the empty string.
        Set<Long> chosen = new HashSet<Long>();
        for (Map.Entry<Long, CheckBox> entry : contextBoxes.entrySet()) {
            if (entry.getValue().isChecked()) {
                chosen.add(entry.getKey());
            }
        }
        PreferenceHelper.putScopedString(pref, ed, "preference_show_context", viewBy,
                Joiner.on(",").join(chosen));
    }

    /**
     * Runs after showContexts. It splits the stored list on commas and checks each box it finds,
     * and it never unchecks one. The empty default splits into one empty piece, which fails to
     * parse and is skipped.
     */
    private void restoreContexts() {
        String str = PreferenceHelper.getScopedString(
                getSharedPreferences("show_preference", Context.MODE_PRIVATE),
                "preference_show_context", viewBy, "");

        // For example, "3,7" checks the boxes of contexts 3 and 7 if those rows exist.
        for (String lid : Splitter.on(",").split(str)) {
            try {
                CheckBox box = contextBoxes.get(Long.parseLong(lid));
                // may be null if context deleted
                if (box != null)
                    box.setChecked(true);
            } catch (NumberFormatException e) {
                // skip entries that are not valid ids
            }
        }
    }

    private void saveTags(SharedPreferences pref, SharedPreferences.Editor ed) {
        // Skips the save while loader 2 exists but has not yet shown its rows, so the stored tags
        // stay.
        if (tagList == null && getSupportLoaderManager().getLoader(2) != null)
            return;
        Set<String> chosen = new HashSet<String>();
        for (Map.Entry<String, CheckBox> entry : tagBoxes.entrySet()) {
            if (entry.getValue().isChecked()) {
                chosen.add(entry.getKey());
            }
        }
        // Names are joined with commas and restoreTags splits on commas, so a name keeps its
        // meaning across a save only if it has no comma.
        PreferenceHelper.putScopedString(pref, ed, "preference_show_tag", viewBy,
                Joiner.on(",").join(chosen));
    }

    /**
     * Only checks the boxes whose names are stored, and leaves the rest as showTags built them.
     */
    private void restoreTags() {
        String str = PreferenceHelper.getScopedString(
                getSharedPreferences("show_preference", Context.MODE_PRIVATE),
                "preference_show_tag", viewBy, "");
        for (String tag : Splitter.on(",").split(str)) {
            CheckBox box = tagBoxes.get(tag);
            // may be null if tag deleted
            if (box != null)
                box.setChecked(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarTitle("Show");

        // Runs on each resume, so the controls show what the last onPause committed. Contexts and
        // tags are restored when their loads finish.
        restorePreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on each pause, which includes leaving through Back or Up, so there is no separate
        // save action.
        savePreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Treats the toolbar's Up button as Back, so leaving this way also passes through
            // onPause and saves.
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
