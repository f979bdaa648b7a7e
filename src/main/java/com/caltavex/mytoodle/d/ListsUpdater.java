/*
 * Binds the shared updater to service id 3, which selects its hash file, version and subdirectory;
 * a system property can override the host.
 */
package com.caltavex.mytoodle.d;

import android.content.Context;

public class ListsUpdater extends UpdaterService {
    private static final String HOST = System.getProperty("mytoodle.updates", "https://lists.toodledo.com");
    private static String testUrl = "https://habits.toodledo.com/test_json/habits-android-empty.json";

    public ListsUpdater(Context context) {
        super(context, 3, HOST, HOST + "/lists-android.json");
        tag = "ListsUpdater";
    }
}
