/*
 * Fills eleven shortcut text views with clickable dates and reports a tap to a single
 * OnDateSetListener. bindQuickDate binds the first ten to today plus 0 to 7 days, plus one month
 * and plus 365 days, and labels each with its formatted date. The eleventh reports "no date" as
 * year, month and day all 0. The listener receives a null DatePicker in every case.
 */
package com.caltavex.mytoodle;

import android.app.DatePickerDialog;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Given a root view, binds quick action date selectors. Calls into
 * the dateSetListener with a selected date.
 */
public class QuickDateViews {
    /**
     * Formats with the default locale, for example "Tue Mar, 05": weekday, month abbreviation, a
     * comma, then the day.
     */
    private DateFormat dateFormat = new SimpleDateFormat("EEE MMM, dd");
    private DatePickerDialog.OnDateSetListener dateSetListener;

    public QuickDateViews(View rootView, DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;

        TextView[] viewArray = {
                (TextView) rootView.findViewById(R.id.quickdate_0), // today
                (TextView) rootView.findViewById(R.id.quickdate_1), // tomorrow
                (TextView) rootView.findViewById(R.id.quickdate_2),
                (TextView) rootView.findViewById(R.id.quickdate_3),
                (TextView) rootView.findViewById(R.id.quickdate_4),
                (TextView) rootView.findViewById(R.id.quickdate_5),
                (TextView) rootView.findViewById(R.id.quickdate_6),
                (TextView) rootView.findViewById(R.id.quickdate_7),
                (TextView) rootView.findViewById(R.id.quickdate_8),
                (TextView) rootView.findViewById(R.id.quickdate_9),
                (TextView) rootView.findViewById(R.id.quickdate_10),
        };

        bindQuickDate(viewArray[0], 0, false, "", " (Today)");
        bindQuickDate(viewArray[1], 1, false, "", " (Tomorrow)");
        bindQuickDate(viewArray[2], 2, false, "", "");
        bindQuickDate(viewArray[3], 3, false, "", "");
        bindQuickDate(viewArray[4], 4, false, "", "");
        bindQuickDate(viewArray[5], 5, false, "", "");
        bindQuickDate(viewArray[6], 6, false, "", "");
        bindQuickDate(viewArray[7], 7, false, "In 1 Week (", ")");
        // Because isMonth is true, the 1 here counts months through getCalendarAfterMonths, not
        // days.
        bindQuickDate(viewArray[8], 1, true, "In 1 Month (", ")");
        // This adds 365 days, not one calendar year.
        bindQuickDate(viewArray[9], 365, false, "In 1 Year (", ")");
        TextView noDateView = viewArray[10];
        noDateView.setText(Html.fromHtml("<a href='#'> No Date </a><br>"));
        noDateView.setLinksClickable(true);
        noDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zeros for year, month and day signal that no date was chosen.
                QuickDateViews.this.dateSetListener.onDateSet(null, 0, 0, 0);
            }
        });
    }

    private void bindQuickDate(final TextView view, int todayPlusX, final boolean isMonth, String labelPrefix, String labelPostfix) {
        // The date is worked out once, when the view is bound, so a tap later reports that stored
        // date and not one recomputed at tap time.
        final GregorianCalendar currentDate = new GregorianCalendar();
        if (isMonth)
            currentDate.setTimeInMillis(DateUtils.getCalendarAfterMonths(todayPlusX).getTimeInMillis());
        else
            currentDate.setTimeInMillis(DateUtils.getCalendarAfterDays(todayPlusX).getTimeInMillis());
        view.setText(Html.fromHtml("<a href='#'>" + labelPrefix + dateFormat.format(currentDate.getTime()) + labelPostfix + "</a>"));
        view.setLinksClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int year = currentDate.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, which matches what OnDateSetListener expects.
                int month = currentDate.get(Calendar.MONTH);
                int day = currentDate.get(Calendar.DAY_OF_MONTH);
                dateSetListener.onDateSet(null, year, month, day);
            }
        });
    }
}
