package com.caltavex.mytoodle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Retrieve the shared preferences that hold the application state.
 */
public class StatePreferences {
    /**
     * Private preferences file kept apart from the default preferences.
     */
    public static SharedPreferences getStatePreferences(Context context) {
        return context.getSharedPreferences("state_preference", Context.MODE_PRIVATE);
    }
}
