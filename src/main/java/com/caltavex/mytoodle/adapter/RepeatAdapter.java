/*
 * Spinner adapter for repeat rules, filled once in the constructor and never reloaded. Without
 * LOAD_FROM_PROVIDER_FLAG it lists every Repeat.ALL entry, with ids counted from 0, and ignores
 * the other flags. With that flag it lists the distinct repeat values stored on tasks that are not
 * locally deleted, with optional "All Tasks" and "No repeat" sentinels.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import com.caltavex.mytoodle.SpinnerItem;
import com.caltavex.mytoodle.provider.TasksContract;
import com.caltavex.mytoodle.provider.ToodledoContentProvider;
import com.caltavex.mytoodle.toodledo.model.Repeat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RepeatAdapter extends ArrayAdapter<SpinnerItem> {

	/**
	 * Bits OR-ed into the flags argument; the other three take effect only when
	 * LOAD_FROM_PROVIDER_FLAG is set.
	 */
	public static int ALL_TASKS_FLAG = 0x1;

	public static int NO_REPEAT_FIRST_FLAG = 0x2;
	public static int NO_REPEAT_LAST_FLAG = 0x4;
	public static int REVERSED_FLAG = 0x8;
	public static int LOAD_FROM_PROVIDER_FLAG = 0x10;

	private ToodledoContentProvider provider;
	private int flags;

	public RepeatAdapter(Context context, int textViewResourceId, int flags) {
		super(context, textViewResourceId);

		this.flags = flags;
		if ((LOAD_FROM_PROVIDER_FLAG & flags) > 0) {
			loadFromProvider();
		} else {
			// Ids here are positions in Repeat.ALL, so the first entry gets 0.
			int id = 0;
      for (Repeat repeat : Repeat.ALL) {
        add(new SpinnerItem(id++, repeat.simple, repeat.simple));
			}
		}
	}

	private void loadFromProvider() {
		clear();
		
		// load the repeat values used by tasks from database
		// if provider is defined, load using the provider
		ArrayList<String> selectionArgs = new ArrayList<String>();
		String selection = "localdeleted=0";

		Cursor cursor;
		// The selection has no placeholders, so the argument array is empty.
		if (provider != null)
			cursor = provider.query(TasksContract.contentUri, new String[] { "repeat" }, selection, selectionArgs.toArray(new String[0]), "repeat");
		else
			cursor = getContext().getContentResolver().query(TasksContract.contentUri, new String[] { "repeat" }, selection, selectionArgs.toArray(new String[0]),
					"repeat");

		List<SpinnerItem> list = new ArrayList<SpinnerItem>();

		// add a sentinel value "All Tasks"
		if ((flags & ALL_TASKS_FLAG) > 0)
			list.add(new SpinnerItem(-1, "All Tasks", "All Tasks"));

		if ((flags & NO_REPEAT_FIRST_FLAG) > 0)
			list.add(new SpinnerItem(0, "No repeat", "No repeat"));

		// Database values get ids from 1 upward, so they never collide with the sentinels' -1 and
		// 0. Stored values A, A, B give A id 1 and B id 2.
		int idx = 1;
		// Rows come sorted by repeat, so a value shared by several tasks is added once, at its first row.
		String last = null;

		while (cursor.moveToNext()) {
			if (!cursor.isNull(0) && !cursor.getString(0).equals(last)) {
				last = cursor.getString(0);
				// Each item keeps both the stored string and its form converted by
				// Repeat.convertToToodledo.
				String converted = Repeat.convertToToodledo(cursor.getString(0));
				list.add(new SpinnerItem(idx, cursor.getString(0), converted));
				idx++;
			}
		}

		if ((flags & NO_REPEAT_LAST_FLAG) > 0)
			list.add(new SpinnerItem(0L, "No repeat", "No repeat"));

		// Reversing after the sentinels are placed moves them to the opposite ends.
		if ((flags & REVERSED_FLAG) != 0)
			Collections.reverse(list);

		for (SpinnerItem p : list)
			add(p);

		cursor.close();

	}

	@Override
	public long getItemId(int position) {
		// Returns the id assigned when the list was built, not the list position.
		SpinnerItem repeat = getItem(position);
		return repeat.id;
	}
}
