package com.caltavex.mytoodle.d;

import android.content.Context;

public class ListsUpdater extends UpdaterService {
    private static String testUrl = "https://habits.toodledo.com/test_json/habits-android-empty.json";

    public ListsUpdater(Context context) {
        // Service id 3 selects the lists hash file, version and sub directory in MetaManager.
        super(context, 3, "https://lists.toodledo.com", "https://lists.toodledo.com/lists-android.json");
        tag = "ListsUpdater";
    }
}
