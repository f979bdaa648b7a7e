/*
 * Hides two API-level differences: setting an exact wake-up alarm and working out the left indent
 * for a checkbox label.
 */
package com.caltavex.mytoodle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.CheckBox;

public class CompatUtils {
    /**
     * Marshmallow and later fire even in Doze, KitKat and later need setExact to stay exact, and
     * older releases use set, which was exact there.
     */
    public static void setAlarm(AlarmManager am, long when, PendingIntent pi) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    /**
     * Adds 15dp to the checkbox's left padding. For example, density 2.0 with padding 40 gives 30
     * + 40 = 70px; on API 17 or lower the padding is fixed at 60px, giving 90.
     */
    public static int getCheckBoxIndent(Context context, CheckBox dummyCheckbox) {
        int indent = 0;
        float scale = context.getResources().getDisplayMetrics().density;
        int padding = dummyCheckbox.getPaddingLeft();
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // fixed padding on API 17 and below
            padding = (int) (30 * scale);
        }
        indent += (int) (scale * 15);
        indent += padding;
        return indent;
    }
}
