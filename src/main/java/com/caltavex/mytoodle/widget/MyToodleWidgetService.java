/*
 * Feeds a widget's task list. onGetViewFactory makes one TaskRowsFactory per widget id. On each
 * onDataSetChanged the factory reloads the widget row, builds the same selection and sort the task
 * list would, and runs the query. getCount and getViewAt then read from the cursor it keeps. The
 * cursor, sort option and meta selections are state shared between these calls and replaced on
 * every reload, so getViewAt relies on a reload having set them.
 */
package com.caltavex.mytoodle.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.TaskFilterBuilder;
import com.caltavex.mytoodle.TaskListLoaderCallbacks;
import com.caltavex.mytoodle.TaskMetaFormatter;
import com.caltavex.mytoodle.adapter.TaskCursorAdapter;
import com.caltavex.mytoodle.filter.FilterItem;
import com.caltavex.mytoodle.filter.FilterList;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.provider.Widget;
import com.caltavex.mytoodle.sort.SortFactory;
import com.caltavex.mytoodle.sort.SortOption;
import com.caltavex.mytoodle.sort.SortSettings;

import java.util.ArrayList;

/**
 * Serves the rows of a widget's task list.
 */
public class MyToodleWidgetService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // The widget id comes from the extra that updateAppWidget put on the service intent.
    return new TaskRowsFactory(getApplicationContext(),
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
  }

  /**
   * The widget row's tasks, selected and ordered the way the task list builds its query, shown
   * with the row's meta fields and style.
   */
  static class TaskRowsFactory implements RemoteViewsFactory {
    /**
     * View ids of the three meta fields, indexed like the formatter's selections 0 to 2.
     */
    private static final int[] metaIds = { R.id.widget_meta1, R.id.widget_meta2, R.id.widget_meta3 };
    private Context context;
    private int appWidgetId;
    private Widget widget;
    private Cursor cursor;
    private TaskMetaFormatter metaFormatter;
    private SortOption sortOption;

    TaskRowsFactory(Context context, int appWidgetId) {
      this.context = context;
      this.appWidgetId = appWidgetId;
      metaFormatter = new TaskMetaFormatter(context);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
      // The old cursor is closed before anything else, so an unconfigured widget ends with no
      // cursor and getCount returns 0.
      if (cursor != null) {
        cursor.close();
        cursor = null;
      }
      // Called by the widget host: the provider is queried as this app, not as the host.
      long identity = Binder.clearCallingIdentity();
      try {
        widget = MyToodleWidgetProvider.loadWidget(context, appWidgetId);
        // Returning here still runs the finally block and leaves the method before the sort and
        // meta setup below, which both need widget.
        if (widget == null) {
          return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The widget's viewBy name picks the filter item, and its stored filter id then selects
        // the entry within it.
        FilterItem filter = new FilterList(context, android.R.layout.simple_spinner_item, null).findByName(widget.viewBy);
        filter.setId(widget.filter);

        ArrayList<String> args = new ArrayList<String>();
        // Base conditions on localdeleted, local_reassign_to and local_shared_removeme; each
        // appender below extends this string and pushes one arg per placeholder into args.
        String selection = "localdeleted=0";
        selection += " AND (local_reassign_to IS NULL OR local_reassign_to = \"\")";
        selection += " AND local_shared_removeme =0";
        // The completed-task rule comes from displayLabel, given the filter and a label chosen by
        // showRecentlyCompleted.
        selection = TaskFilterBuilder.appendCompletedFilter(selection, args,
            TaskListLoaderCallbacks.displayLabel(filter, widget.showRecentlyCompleted ? "Show Recent" : "Hide All"), false);
        // The future-task window is read from the preference as a string and parsed, with 6 when
        // the preference is unset.
        selection = TaskFilterBuilder.appendDateFilter(selection, args, widget.showFuture,
            Integer.valueOf(prefs.getString("preference_hide_future_tasks", String.valueOf(6))), false);
        // Status and priority conditions are added only for filters where includeStatusFilter or
        // includePriorityFilter says the task list applies them.
        if (TaskListLoaderCallbacks.includeStatusFilter(filter))
          selection = TaskFilterBuilder.appendStatusFilter(selection, args, widget.showDeferred, false);
        if (TaskListLoaderCallbacks.includePriorityFilter(filter))
          selection = TaskFilterBuilder.appendPriorityFilter(selection, args, widget.showNegativePriority, false);
        // The filter's own condition goes last, so its args follow those already in the list, in
        // placeholder order.
        selection = filter.describeFilter(selection, args, prefs, false);

        // The three stored sort keys together make the ORDER BY clause.
        String sortOrder = SortSettings.of(widget.firstOrderBy, widget.secondOrderBy, widget.thirdOrderBy).getOrderBy(context);
        cursor = context.getContentResolver().query(TasksContract.contentUri, null, selection,
            args.toArray(new String[] {}), sortOrder);
      } finally {
        Binder.restoreCallingIdentity(identity);
      }
      // Built after the calling identity is restored; it uses only the first sort key and is
      // passed to the meta formatter in getViewAt.
      sortOption = SortFactory.createSort(context, widget.firstOrderBy, true);
      metaFormatter.setMetaSelection(0, widget.meta1);
      metaFormatter.setMetaSelection(1, widget.meta2);
      metaFormatter.setMetaSelection(2, widget.meta3);
    }

    @Override
    public void onDestroy() {
      metaFormatter.release();
      if (cursor != null) {
        cursor.close();
      }
    }

    @Override
    public int getCount() {
      // 0 while no cursor exists, that is, before the first reload or for a widget without a row.
      return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public RemoteViews getViewAt(int position) {
      // Each row reads the task at its position into a fresh TaskWrapper.
      cursor.moveToPosition(position);
      TaskWrapper task = new TaskWrapper();
      task.readFromCursor(cursor);

      RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item);
      SpanInfo title = TaskCursorAdapter.getTitleSpan(context, task, null);
      row.setTextViewText(R.id.widget_item_title, title.text);
      row.setTextColor(R.id.widget_item_title, title.color);
      // The span's paint flags are applied through setPaintFlags by name, the way RemoteViews
      // invokes view setters.
      row.setInt(R.id.widget_item_title, "setPaintFlags", title.flags);
      // As in the task list, the span holds the visibility; the compact style shows the first field only.
      for (int x = 0; x < 3; x++) {
        SpanInfo meta = metaFormatter.getMetaValue(x, task, sortOption);
        row.setTextViewText(metaIds[x], meta.text);
        row.setTextColor(metaIds[x], meta.color);
        // Example: with STYLE_COMPACT, field 0 keeps meta.visibility and fields 1 and 2 are GONE;
        // in other styles all three follow their span.
        row.setViewVisibility(metaIds[x], x > 0 && widget.style == Widget.STYLE_COMPACT ? View.GONE : meta.visibility);
      }
      // Only the task URI is filled in; the host merges it into the ACTION_EDIT template that
      // updateAppWidget set on the list.
      row.setOnClickFillInIntent(R.id.widget_item,
          new Intent().setData(ContentUris.withAppendedId(TasksContract.contentUri, task.getId())));
      return row;
    }

    @Override
    public RemoteViews getLoadingView() {
      return null;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public long getItemId(int position) {
      // Ids are plain positions, which is why hasStableIds reports false.
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }
  }
}
