package com.caltavex.mytoodle.util;

import android.util.Log;

/**
 * Very simple logger whose debug output can be switched off.
 *
 */
public class ToodleLogger {

    private boolean enabled = false;
    private String tag = "Toodledo";

    public ToodleLogger(String tag, boolean enabled) {
        this.enabled = enabled;
        this.tag = tag;
    }

    /**
     * Only debug output follows the enabled flag; error() always logs under the same tag.
     */
    public void debug(String msg) {
        if(enabled) {
            Log.d(tag, msg);
        }
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
