package com.caltavex.mytoodle;

import android.app.Application;

/**
 * The application object. The drawer and the update checker ask it which web areas are on; the
 * drawer places Outlines, Habits and Lists at fixed positions 3, 4 and 5, so all three are on.
 */
public class ToodledoApplication extends Application {

	public boolean isOutlinesEnabled() {
		return true;
	}

	public boolean isHabitsEnabled() {
		return true;
	}

	public boolean isListsEnabled() {
		return true;
	}
}
