/*
 * Spinner adapter over a fixed set of six smart lists, added once in the constructor; it neither
 * reloads nor registers for changes. With showBadge, its dropdown rows show filtered and total
 * task counts for each list. These counts are fetched from BadgeCounter each time a row is bound
 * rather than stored in the item names.
 */
package com.caltavex.mytoodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpinnerItem;
import com.caltavex.mytoodle.provider.BadgeCounter;

public class SmartListAdapter extends AsyncSpinnerAdapter<SpinnerItem> {

	private boolean showBadge = false;
	public SmartListAdapter(Context context, int textViewResourceId, boolean showBadge) {
		super(context, textViewResourceId);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		//@formatter:off
		add(new SpinnerItem(-1, "All Tasks"));
		// Along with -1 for all tasks, ids 1 to 5 identify the lists, and bindView passes them to
		// the count lookups.
		add(new SpinnerItem(1, "Starred"));
		add(new SpinnerItem(2, "Hotlist"));
		add(new SpinnerItem(3, "Recently Added"));
		add(new SpinnerItem(4, "Recently Completed"));
		add(new SpinnerItem(5, "Recently Modified"));
		//@formatter:on
		this.showBadge = showBadge;
	}

	@Override
	public long getItemId(int position) {
		SpinnerItem r = getItem(position);
		return r.id;
	}
  
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    View view = null;
    if (!showBadge) {
      view = super.getDropDownView(position, convertView, parent);
    } else {
      if (convertView == null) {
        view = LayoutInflater.from(getContext()).inflate(
            R.layout.navigation_spinner_dropdown_item_with_badge, parent, false);
      } else {
        view = convertView;
      }

      bindView(position, view);
    }
    return view;
  }

  /**
   * Fills a badge row with the item's text and with counts from BadgeCounter for the item id cast
   * to int. A filtered count at or above the total prints only the total; 2 of 5 prints "2/5".
   */
  private void bindView(int position, View view) {
    TextView textView = (TextView) view.findViewById(R.id.text1);
    textView.setText(getItem(position).toString());

    // update badge
    BadgeCounter badgeCounter = BadgeCounter.getInstance();
    badgeCounter.init(getContext());
    
    int main_folder = (int)getItem(position).id;
    TextView badge = (TextView)view.findViewById(R.id.badge);
    int filtered = badgeCounter.getFilteredMainFolderCount(main_folder); 
    int total = badgeCounter.getMainFolderCount(main_folder); 

    if (filtered >= total) {
      badge.setText(total + "");
    } else {
      badge.setText(filtered + "/" + total);
    }
  }

	/**
	 * Decides the color of the first entry in the closed spinner, which the base getView applies.
	 */
	@Override
	protected boolean usesBadge() {
		return showBadge;
	}
}
