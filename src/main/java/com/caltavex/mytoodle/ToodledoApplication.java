/*
 * Holds no state; each check is a constant true, so code guarded by them always runs.
 */
package com.caltavex.mytoodle;

import android.app.Application;

/**
 * The application object. The drawer and the update checker ask it which web areas are on; all
 * three are.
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
