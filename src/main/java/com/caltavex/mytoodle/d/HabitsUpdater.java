package com.caltavex.mytoodle.d;

import android.content.Context;

public class HabitsUpdater extends UpdaterService {
    private static String testUrl = "https://habits.toodledo.com/test_json/habits-android-empty.json";

    public HabitsUpdater(Context context) {
        // Service id 1 selects the habits hash file, version and sub directory in MetaManager.
        super(context, 1, "https://habits.toodledo.com", "https://habits.toodledo.com/habits-android.json");
        tag = "HabitsUpdater";
    }
}
