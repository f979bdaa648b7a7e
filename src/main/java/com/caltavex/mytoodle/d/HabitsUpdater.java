/*
 * Binds the shared updater to service id 1, which selects its hash file, version and subdirectory;
 * a system property can override the host.
 */
package com.caltavex.mytoodle.d;

import android.content.Context;

public class HabitsUpdater extends UpdaterService {
    private static final String HOST = System.getProperty("mytoodle.updates", "https://habits.toodledo.com");
    private static String testUrl = "https://habits.toodledo.com/test_json/habits-android-empty.json";

    public HabitsUpdater(Context context) {
        super(context, 1, HOST, HOST + "/habits-android.json");
        tag = "HabitsUpdater";
    }
}
