/*
 * Produces the text, icon key, color and visibility for the three metadata slots of a task row.
 * setMetaSelection records which field each slot shows, and getMetaValue turns that field name
 * into a SpanInfo: from the list's sort option ("Auto"), as a hidden empty span ("None"), or
 * through one of the fill helpers. Lookup fields resolve stored ids to names through adapters
 * built once in the constructor, and release unregisters those that observe data. Unset values, an
 * id or timestamp of 0, get the no-value color in most of the helpers.
 */
package com.caltavex.mytoodle;

import android.content.Context;
import android.view.View;

import com.caltavex.mytoodle.adapter.ContextSpinnerAdapter;
import com.caltavex.mytoodle.adapter.FolderSpinnerAdapter;
import com.caltavex.mytoodle.adapter.GoalSpinnerAdapter;
import com.caltavex.mytoodle.adapter.LocationAdapter;
import com.caltavex.mytoodle.adapter.PriorityAdapter;
import com.caltavex.mytoodle.adapter.StatusAdapter;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.sort.DueDateSort;
import com.caltavex.mytoodle.sort.SortOption;
import com.caltavex.mytoodle.sort.StartDateSort;
import com.caltavex.mytoodle.toodledo.model.Length;
import com.caltavex.mytoodle.toodledo.model.Timer;
import com.caltavex.mytoodle.util.IconFont;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes text info from which ever field is selected and
 * provides it to the view.
 */
public class TaskMetaFormatter {
    private Context context;
    /**
     * There are three slots, indexed 0 to 2. setMetaSelection and getMetaValue index this array
     * directly, so a metaIndex outside that range throws ArrayIndexOutOfBoundsException.
     */
    private String metaFields[] = new String[3];
    /**
     * setMetaSelection recomputes this after every change. When it is true, an Auto slot that
     * comes back INVISIBLE is made GONE, so it takes no space.
     */
    private boolean allAutoOrNone=false;
    private DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    /**
     * Example output: "3:07 PM".
     */
    private DateFormat timeFormat = new SimpleDateFormat("h:mm a");
    private ContextSpinnerAdapter contextAdapter;
    private FolderSpinnerAdapter folderAdapter;
    private PriorityAdapter priorityAdapter;
    private GoalSpinnerAdapter goalAdapter;
    private LocationAdapter locationAdapter;
    private StatusAdapter statusAdapter;
    private SortOption dueDateMeta;
    private SortOption startDateMeta;

    public TaskMetaFormatter(Context context) {
        this.context = context;
        contextAdapter = new ContextSpinnerAdapter(context, 0, ContextSpinnerAdapter.showNone, null);
        folderAdapter = new FolderSpinnerAdapter(context, 0, FolderSpinnerAdapter.showNoFolder, null);
        priorityAdapter = new PriorityAdapter(context, 0, 0);
        goalAdapter = new GoalSpinnerAdapter(context, 0, GoalSpinnerAdapter.showNoGoal, null);
        locationAdapter = new LocationAdapter(context, 0, LocationAdapter.NO_LOCATION_FIRST_FLAG, null);
        statusAdapter = new StatusAdapter(context, 0, 0);
        dueDateMeta = new DueDateSort(true);
        startDateMeta = new StartDateSort(true);
        // All slots start as "None", so each one is hidden until setMetaSelection changes it.
        metaFields[0] = "None";
        metaFields[1] = "None";
        metaFields[2] = "None";
    }

    /**
     * Unregisters the lookup adapters that observe their tables (priority and status observe none).
     */
    public void release() {
        contextAdapter.unregisterObserver();
        folderAdapter.unregisterObserver();
        goalAdapter.unregisterObserver();
        locationAdapter.unregisterObserver();
    }

    /**
     * Returns the span for one slot. color holds the default color and visibility starts as
     * VISIBLE. An unrecognised selection returns those defaults, with no text or key set here.
     */
    public SpanInfo getMetaValue(int metaIndex, TaskWrapper taskWrapper, SortOption sortOption) {
        SpanInfo spanInfo = new SpanInfo();
        spanInfo.visibility = View.VISIBLE;
        spanInfo.color = context.getResources().getColor(R.color.meta_default_color);
        String value = metaFields[metaIndex];
        if (value.equals("Auto")) {
            // Auto replaces the whole span with the one from the sort option, so the visibility
            // and color set above are discarded.
            spanInfo = sortOption.getMeta(context, taskWrapper, false);
            if (spanInfo.visibility == View.INVISIBLE && allAutoOrNone) spanInfo.visibility = View.GONE; // lower visiblity
        } else if (value.equals("None")) {
            spanInfo.visibility = View.GONE; // lower visibility
            spanInfo.text = "";
        } else if (value.equals("Due-Date")) {
            spanInfo = getDueDateMeta(taskWrapper);
        } else if (value.equals("Due-Time")) {
            fillDueTime(taskWrapper, spanInfo);
        } else if (value.equals("Context")) {
            fillContext(taskWrapper, spanInfo);
        } else if (value.equals("Folder")) {
            fillFolder(taskWrapper, spanInfo);
        } else if (value.equals("Priority")) {
            fillPriority(taskWrapper, spanInfo);
        } else if (value.equals("Goal")) {
            fillGoal(taskWrapper, spanInfo);
        } else if (value.equals("Location")) {
            fillLocation(taskWrapper, spanInfo);
        } else if (value.equals("Status")) {
            fillStatus(taskWrapper, spanInfo);
        } else if (value.equals("Tag")) {
            // The tag text is used as stored, and there is no no-value color for an empty tag.
            spanInfo.text = taskWrapper.getTask().tag;
            spanInfo.key = IconFont.getGlyphByAlias("Tag");
        } else if (value.equals("Date Added")) {
            // Added and modified times are stored in seconds and converted to UTC milliseconds
            // before formatting, with the date format's pattern.
            spanInfo.text = dateFormat.format(new Date(DateUtils.secondsToUtcMillis(taskWrapper.getTask().added)));
        } else if (value.equals("Date Modified")) {
            spanInfo.text = dateFormat.format(new Date(DateUtils.secondsToUtcMillis(taskWrapper.getTask().modified)));
        } else if (value.equals("Length")) {
            spanInfo.text = Length.toText(taskWrapper.getTask().length);
            spanInfo.key = IconFont.getGlyphByAlias("Length");
        } else if (value.equals("Timer")) {
            spanInfo.text = Timer.toText(taskWrapper.getTask(), false);
            spanInfo.key = IconFont.getGlyphByAlias("Timer");
        } else if (value.equals("Start Date")) {
            fillStartDate(taskWrapper, spanInfo);
        } else if (value.equals("Start Time")) {
            fillStartTime(taskWrapper, spanInfo);
        }
        return spanInfo;
    }

    /**
     * Loads the task's start time if it has one, empty otherwise.
     */
    private void fillStartTime(TaskWrapper taskWrapper, SpanInfo spanInfo) {
        // A start time of 0 means unset and gives empty text, but the icon key is still set.
        spanInfo.text = taskWrapper.getTask().starttime == 0 ? "" :
                timeFormat.format(new Date(DateUtils.secondsToUtcMillis(taskWrapper.getTask().starttime)));
        spanInfo.key = IconFont.getGlyphByAlias("Start Time");
    }

    /**
     * Start date uses the no-value color when it isn't set.
     */
    private void fillStartDate(TaskWrapper taskWrapper, SpanInfo spanInfo) {
        // Only the text is taken from the sort option. Color and visibility keep the defaults set by
        // getMetaValue.
        spanInfo.text = startDateMeta.getMeta(context, taskWrapper, false ).text;
        if (taskWrapper.getTask().startdate==0)
            spanInfo.color = context.getResources().getColor(R.color.meta_no_value_color);
        spanInfo.key = IconFont.getGlyphByAlias("Start Date");
    }

    private void fillStatus(TaskWrapper taskWrapper, SpanInfo spanInfo) {
        // The stored status is cast to int and mapped to an adapter position, and the item at that
        // position supplies the displayed name.
        int statusPos = statusAdapter.findPosition((int) (taskWrapper.getTask().status));
        NamedItem item = statusAdapter.getItem(statusPos);
        spanInfo.text = item.name;
        if (taskWrapper.getTask().status==0)
            spanInfo.color = context.getResources().getColor(R.color.meta_no_value_color);
        spanInfo.key = IconFont.getGlyphByAlias("Status");
    }

    private void fillLocation(TaskWrapper taskWrapper, SpanInfo spanInfo) {
        int locationPos = locationAdapter.findPosition((taskWrapper.getTask().location));
        NamedItem item = locationAdapter.getItem(locationPos);
        spanInfo.text = item.name;
        if (taskWrapper.getTask().location==0)
            spanInfo.color = context.getResources().getColor(R.color.meta_no_value_color);
        spanInfo.key = IconFont.getGlyphByAlias("Location");
    }

    private void fillGoal(TaskWrapper taskWrapper, SpanInfo spanInfo) {
        int goalPos = goalAdapter.findPosition((taskWrapper.getTask().goal));
        NamedItem item = goalAdapter.getItem(goalPos);
        spanInfo.text = item.name;
        if (taskWrapper.getTask().goal==0)
            spanInfo.color = context.getResources().getColor(R.color.meta_no_value_color);
        spanInfo.key = IconFont.getGlyphByAlias("Goal");
    }

    private void fillPriority(TaskWrapper taskWrapper, SpanInfo spanInfo) {
        int priorityPos = priorityAdapter.findPosition((int) (taskWrapper.getTask().priority));
        NamedItem item = priorityAdapter.getItem(priorityPos);
        // Unlike the other lookups, priority never gets the no-value color.
        spanInfo.text = item.name;
        spanInfo.key = IconFont.getGlyphByAlias("Priority");
    }

    private void fillFolder(TaskWrapper taskWrapper, SpanInfo spanInfo) {
        int folderPos = folderAdapter.findPosition((taskWrapper.getTask().folder));
        NamedItem item = folderAdapter.getItem(folderPos);
        spanInfo.text = item.name;
        if (taskWrapper.getTask().folder==0)
            spanInfo.color = context.getResources().getColor(R.color.meta_no_value_color);
        spanInfo.key = IconFont.getGlyphByAlias("Folder");
    }

    private void fillContext(TaskWrapper taskWrapper, SpanInfo spanInfo) {
        int pos = contextAdapter.findPosition((taskWrapper.getTask().context));
        NamedItem item = contextAdapter.getItem(pos);
        spanInfo.text = item.name;
        if (taskWrapper.getTask().context==0)
            spanInfo.color = context.getResources().getColor(R.color.meta_no_value_color);
        spanInfo.key = IconFont.getGlyphByAlias("Context");
    }

    /**
     * If the due time is set, use it, otherwise return blank.
     */
    private void fillDueTime(TaskWrapper taskWrapper, SpanInfo spanInfo) {
        // When the due time is 0, both the text and the key are blank.
        spanInfo.text = taskWrapper.getTask().duetime == 0 ? "" :
                timeFormat.format(new Date(DateUtils.secondsToUtcMillis(taskWrapper.getTask().duetime)));
        spanInfo.key = taskWrapper.getTask().duetime == 0 ? "" : IconFont.getGlyphByAlias("Due Time");
    }

    private SpanInfo getDueDateMeta(TaskWrapper taskWrapper) {
        SpanInfo spanInfo;
        // Due date starts from the span of the due-date sort option and keeps its visibility. Only
        // the color is overridden, when the due date is 0, and the key is always replaced.
        spanInfo = dueDateMeta.getMeta(context, taskWrapper, false);
        if (taskWrapper.getTask().duedate == 0)
            spanInfo.color = context.getResources().getColor(R.color.meta_no_value_color);
        spanInfo.key = IconFont.getGlyphByAlias("Due-Date");
        return spanInfo;
    }

    public void setMetaSelection(int metaIndex, String value) {
        metaFields[metaIndex] = value;
        // True only when every slot is Auto or None.
        allAutoOrNone = true;
        for (String metaField : metaFields) {
            if (!metaField.equals("Auto") && !metaField.equals("None"))
                allAutoOrNone = false;
        }
    }
}
