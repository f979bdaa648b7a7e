/*
 * Reads and writes preferences that may have a per-context override, stored under key + "__" +
 * contextKey. Reads use the scoped entry when a context is given and that entry exists, and
 * otherwise fall back to the plain key and then the default. Writes set the scoped entry, or the
 * plain key when the context is null, and also seed the plain key if it is absent, so contexts
 * without their own entry inherit that value. The put methods only stage changes; the caller must
 * apply or commit the editor.
 */
package com.caltavex.mytoodle;

import android.content.SharedPreferences;

public class PreferenceHelper {
    /**
     * Example: scopedKey("preference_key", "Work") returns "preference_key__Work".
     */
    public static String scopedKey(String key, String contextKey) {
        return key + "__" + contextKey;
    }

    public static Boolean getScopedBoolean(SharedPreferences prefs, String key, String contextKey, boolean defaultValue) {
        return contextKey !=null && prefs.contains(scopedKey(key, contextKey)) ? prefs.getBoolean(scopedKey(key, contextKey), defaultValue) : prefs.getBoolean(key, defaultValue);
    }

    public static String getScopedString(SharedPreferences prefs, String key, String contextKey, String defaultValue) {
        return contextKey !=null && prefs.contains(scopedKey(key, contextKey)) ? prefs.getString(scopedKey(key,contextKey), defaultValue) : prefs.getString(key, defaultValue);
    }

    public static void putScopedBoolean(SharedPreferences prefs, SharedPreferences.Editor editor, String key, String contextKey, boolean value) {
        // The plain key is written only if it is absent, so later writes with a context leave the
        // shared fallback as it was.
        if ( !prefs.contains(key)) {
            editor.putBoolean(key, value);
        }
        if ( contextKey!=null ) {
            key = scopedKey(key, contextKey);
        }
        editor.putBoolean(key, value);
    }

    public static void putScopedString(SharedPreferences prefs, SharedPreferences.Editor editor, String key, String contextKey, String value) {
        if ( !prefs.contains(key)) {
            editor.putString(key, value);
        }
        if ( contextKey!=null ) {
            key = scopedKey(key, contextKey);
        }
        editor.putString(key, value);
    }

    public static void putScopedText(SharedPreferences prefs, SharedPreferences.Editor editor, String key, String contextKey, CharSequence value) {
        if ( !prefs.contains(key)) {
            editor.putString(key, value.toString());
        }
        if ( contextKey!=null ) {
            key = scopedKey(key, contextKey);
        }
        editor.putString(key, value.toString());
    }
}
