/*
 * Defines the widgets content URI, the names of its columns, and a map from each name to itself
 * for every ColumnHelper constant plus _ID. The map is filled once in the static block when the
 * class loads, so a name added to ColumnHelper is in the map only if it is also put there.
 */
package com.caltavex.mytoodle.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public class WidgetsContract {
	
	/**
	 * The provider's root URI with widgets appended, built once at class load.
	 */
	public static final Uri contentUri = ToodledoContentProvider.CONTENT_URI
			.buildUpon().appendPath("widgets").build();

	/**
	 * Ends up with 17 keys, the 16 constants plus _ID; _COUNT from BaseColumns is left out.
	 */
	public static final HashMap<String, String> columnMap = new HashMap<String, String>();

	static {
		columnMap.put(ColumnHelper._ID, ColumnHelper._ID);
		columnMap.put(ColumnHelper.WIDGET_ID, ColumnHelper.WIDGET_ID);

		columnMap.put(ColumnHelper.VIEW_BY, ColumnHelper.VIEW_BY);
		columnMap.put(ColumnHelper.CONTEXT, ColumnHelper.CONTEXT);
		columnMap.put(ColumnHelper.FIRST_ORDER_BY,
				ColumnHelper.FIRST_ORDER_BY);
		columnMap.put(ColumnHelper.SECOND_ORDER_BY,
				ColumnHelper.SECOND_ORDER_BY);
		columnMap.put(ColumnHelper.THIRD_ORDER_BY,
				ColumnHelper.THIRD_ORDER_BY);

		columnMap.put(ColumnHelper.SHOW_RECENTLY_COMPLETED,
				ColumnHelper.SHOW_RECENTLY_COMPLETED);
		columnMap.put(ColumnHelper.SHOW_FUTURE, ColumnHelper.SHOW_FUTURE);
		columnMap.put(ColumnHelper.SHOW_NEGATIVE_PRIORITY,
				ColumnHelper.SHOW_NEGATIVE_PRIORITY);
		columnMap.put(ColumnHelper.SHOW_DEFERRED,
				ColumnHelper.SHOW_DEFERRED);
		
		columnMap.put(ColumnHelper.META1, ColumnHelper.META1);
		columnMap.put(ColumnHelper.META2, ColumnHelper.META2);
		columnMap.put(ColumnHelper.META3, ColumnHelper.META3);

		columnMap.put(ColumnHelper.STYLE, ColumnHelper.STYLE);

		columnMap.put(ColumnHelper.SHOW_ADD_BUTTON,
				ColumnHelper.SHOW_ADD_BUTTON);
		columnMap.put(ColumnHelper.SHOW_SETTINGS_BUTTON,
				ColumnHelper.SHOW_SETTINGS_BUTTON);
	}
	
	/**
	 * Inherits _ID and _COUNT from BaseColumns; the string values must stay distinct because they
	 * are the map's keys.
	 */
	public static class ColumnHelper implements BaseColumns {
		public static final String WIDGET_ID = "widget_id";

		public static final String VIEW_BY = "view_by";
		/**
		 * Same string as the CONTEXT column in TasksContract, but a separate constant; changing
		 * one does not change the other.
		 */
		public static final String CONTEXT = "context";
		public static final String FIRST_ORDER_BY = "first_order_by";
		public static final String SECOND_ORDER_BY = "second_order_by";
		public static final String THIRD_ORDER_BY = "third_order_by";

		public static final String SHOW_RECENTLY_COMPLETED = "show_recently_completed";		
		public static final String SHOW_FUTURE = "show_future";
		public static final String SHOW_NEGATIVE_PRIORITY = "show_negative_priority";
		public static final String SHOW_DEFERRED = "show_deferred";
		
		public static final String META1 = "meta1";
		public static final String META2 = "meta2";
		public static final String META3 = "meta3";
		
		public static final String STYLE = "style";
		
		public static final String SHOW_ADD_BUTTON = "show_add_button";
		public static final String SHOW_SETTINGS_BUTTON = "show_settings_button";		
	};	
	
}
