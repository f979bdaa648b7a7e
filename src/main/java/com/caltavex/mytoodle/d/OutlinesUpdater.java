/*
 * Binds the shared updater to service id 2, which selects its hash file, version and subdirectory;
 * a system property can override the host.
 */
package com.caltavex.mytoodle.d;

import android.content.Context;

public class OutlinesUpdater extends UpdaterService {
    private static final String HOST = System.getProperty("mytoodle.updates", "https://outlines.toodledo.com");
    private static String testUrl = "https://habits.toodledo.com/test_json/habits-android-empty.json";

    public OutlinesUpdater(Context context) {
        super(context, 2, HOST, HOST + "/outlines-android.json");
        tag = "OutlinesUpdater";
    }
}
