/*
 * Draws each home-screen widget from its row in the widgets table. updateAppWidget loads the row
 * with loadWidget, points the list at MyToodleWidgetService for its rows, and wires the add,
 * settings and row-tap intents. onReceive redraws every widget of this provider when the
 * provider-changed broadcast arrives, and onDeleted removes the rows of deleted widget ids. A
 * widget id with no row yet is skipped until one is stored.
 */
package com.caltavex.mytoodle.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.TaskEditActivity;
import com.caltavex.mytoodle.broadcast.ProviderChangedBroadcaster;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.provider.Widget;
import com.caltavex.mytoodle.provider.WidgetsContract;

/**
 * Home-screen widget: the tasks of one widgets-table row (matched by widget_id), with its add and
 * settings buttons. Redrawn when the provider reports a change; a deleted widget's rows go.
 */
public class MyToodleWidgetProvider extends AppWidgetProvider {

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    // super.onReceive first dispatches the standard widget broadcasts; only the provider-changed
    // action redraws all instances, found by this class's component name.
    if (ProviderChangedBroadcaster.ACTION_PROVIDER_CHANGED.equals(intent.getAction())) {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, MyToodleWidgetProvider.class)));
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      updateAppWidget(context, appWidgetManager, appWidgetId);
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      // One delete per id; each removes every row whose widget_id equals it, so duplicate rows go
      // too.
      context.getContentResolver().delete(WidgetsContract.contentUri, WidgetsContract.ColumnHelper.WIDGET_ID + "=?",
          new String[] { String.valueOf(appWidgetId) });
    }
  }

  /**
   * The row stored for this widget id, or null while the widget is not configured yet.
   */
  static Widget loadWidget(Context context, int appWidgetId) {
    // Requests every column the contract maps so setFromCursor can fill each field; only the first
    // matching row is read.
    Cursor cursor = context.getContentResolver().query(WidgetsContract.contentUri,
        WidgetsContract.columnMap.keySet().toArray(new String[] {}), WidgetsContract.ColumnHelper.WIDGET_ID + "=?",
        new String[] { String.valueOf(appWidgetId) }, null);
    Widget widget = null;
    if (cursor.moveToFirst()) {
      widget = new Widget();
      widget.setFromCursor(cursor);
    }
    cursor.close();
    return widget;
  }

  public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    Widget widget = loadWidget(context, appWidgetId);
    // An id without a stored row gets no update at all, so nothing below runs with a null widget.
    if (widget == null) {
      return;
    }
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

    // One list service intent per widget: the data makes each one distinct.
    Intent service = new Intent(context, MyToodleWidgetService.class);
    service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // toUri puts the widget-id extra into the data string; intent comparison ignores extras but
    // not data, so without this every widget would share one factory.
    service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
    views.setRemoteAdapter(R.id.widget_list, service);
    views.setEmptyView(R.id.widget_list, R.id.widget_empty);

    // A tapped task opens in the editor; each row fills in its task URI.
    Intent edit = new Intent(Intent.ACTION_EDIT, null, context, TaskEditActivity.class);
    // Using the widget id as request code keeps each widget's pending intents apart, and
    // FLAG_UPDATE_CURRENT replaces the extras of an existing one on each redraw.
    views.setPendingIntentTemplate(R.id.widget_list,
        PendingIntent.getActivity(context, appWidgetId, edit, PendingIntent.FLAG_UPDATE_CURRENT));

    // New tasks take the widget's view-by and filter, as from the task list.
    Intent add = new Intent(Intent.ACTION_INSERT, TasksContract.contentUri, context, TaskEditActivity.class);
    add.putExtra("com.caltavex.mytoodle.viewby", widget.viewBy);
    add.putExtra("com.caltavex.mytoodle.filter", widget.filter);
    views.setOnClickPendingIntent(R.id.widget_add,
        PendingIntent.getActivity(context, appWidgetId, add, PendingIntent.FLAG_UPDATE_CURRENT));
    views.setViewVisibility(R.id.widget_add, widget.showAddButton ? View.VISIBLE : View.GONE);

    // The settings button edits this widget's own row, addressed by its _id rather than by the
    // widget id.
    Intent settings = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(WidgetsContract.contentUri, widget._id),
        context, WidgetEditActivity.class);
    views.setOnClickPendingIntent(R.id.widget_settings,
        PendingIntent.getActivity(context, appWidgetId, settings, PendingIntent.FLAG_UPDATE_CURRENT));
    views.setViewVisibility(R.id.widget_settings, widget.showSettingsButton ? View.VISIBLE : View.GONE);

    appWidgetManager.updateAppWidget(appWidgetId, views);
    // Makes the host query the list again, which calls onDataSetChanged on the factory.
    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
  }
}
