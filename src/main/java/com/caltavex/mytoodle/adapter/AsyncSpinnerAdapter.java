/*
 * Base spinner adapter whose subclasses supply items through loadItems. reload fills the list at
 * once on the calling thread. A change to a watched content URI or to a shared preference instead
 * starts a LoadTask, which runs loadItems in the background and swaps the contents on the main
 * thread. Subclasses also report through usesBadge how the closed spinner colors its first entry.
 */
package com.caltavex.mytoodle.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caltavex.mytoodle.R;

import java.util.List;

public abstract class AsyncSpinnerAdapter<T> extends ArrayAdapter<T> {

	/**
	 * Runs loadItems on the caller's thread, so a subclass constructor that calls it returns with
	 * the adapter already filled; clear and addAll each notify while notify-on-change keeps its
	 * default.
	 */
	protected void reload() {
		clear();
		addAll(loadItems());
	}

	public AsyncSpinnerAdapter(Context ctx, int resId) {
		super(ctx, resId);
	}

	public AsyncSpinnerAdapter(Context ctx, int resId, SharedPreferences prefs) {
		super(ctx, resId);

		if (prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
					// Changes to the keys "drt" and "drt_ts" are ignored; any other key starts a
					// background reload.
					if (!key.equals("drt") && !key.equals("drt_ts"))
						new LoadTask().execute();
				}
			});
	}

	public AsyncSpinnerAdapter(Context ctx, int resId, Uri uri) {
		super(ctx, resId);
		registerObserver(ctx, uri);
	}
	
	public void registerObserver(Context ctx, Uri uri) {
		ContentResolver resolver = ctx.getContentResolver();
		// Passing true also reports changes to URIs below the given one.
		resolver.registerContentObserver(uri, true, observer);
	}

	/**
	 * Undoes registerObserver; the owner calls it when done, or the registration keeps the adapter
	 * and its context alive, reloading on every change.
	 */
	public void unregisterObserver() {
		getContext().getContentResolver().unregisterContentObserver(observer);
	}

	/**
	 * The main-looper handler makes onChange run on the main thread, where the AsyncTask is
	 * started.
	 */
	private ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			new LoadTask().execute();
		}
	};

	/**
	 * Any subclass that calls reload or receives change notifications must override this, because
	 * the base version throws.
	 */
	protected List<T> loadItems() {
		throw new UnsupportedOperationException();
	}

	protected abstract boolean usesBadge();

	// reloads the items in the background and replaces the adapter contents
	class LoadTask extends AsyncTask<Void, Void, List<T>> {

		@Override
		protected List<T> doInBackground(Void... params) {
			return load(params);
		}

		@Override
		protected void onPostExecute(List<T> result) {
			apply(result);
		}

		protected List<T> load(Void... params) {
			return loadItems();
		}

		protected void apply(List<T> result) {
			super.onPostExecute(result);
			// Clearing with notification off avoids redrawing an empty list between the clear and
			// the refill; switching it back on lets addAll notify once with the new items.
			setNotifyOnChange(false);
			clear();
			setNotifyOnChange(true);
			addAll(result);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Null items fall back to the stock ArrayAdapter view. Other items use the navigation
		// layout, and only the first row's color depends on usesBadge: black when true, nearblack3
		// otherwise.
		if (getItem(position) == null) {
			view = super.getView(position, convertView, parent);
		} else {
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.navigation_spinner_view, parent, false);
			} else {
				view = convertView;
			}

			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(getItem(position).toString());
			if (position > 0) {
				textView.setTextColor(getContext().getResources().getColor(R.color.black));
			} else {
				textView.setTextColor(getContext().getResources().getColor(usesBadge() ? R.color.black : R.color.nearblack3));
				textView.setText(getItem(0).toString());
			}
		}
		return view;
	}
}
