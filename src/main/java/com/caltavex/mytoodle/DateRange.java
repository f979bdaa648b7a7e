/*
 * Named interval of epoch seconds that says whether a timestamp lies before, inside or after it.
 */
package com.caltavex.mytoodle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateRange {
    private String name;
    private Long start;
    private Long end;

    public DateRange(String name, Long start, Long end) {
        super();
        this.name = name;
        this.start = start;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    /**
     * Start is inclusive and end exclusive: with start 100 and end 200, the timestamp 150 gives 0,
     * 200 gives -1 and 99 gives 1. A range of 0 to 0 matches only the timestamp 0, and any other
     * range returns -1 for 0.
     */
    public int compareToTimestamp(Long timestamp) {
        if (this.start == 0 && this.end == 0) {
            return (timestamp == 0) ? 0 : 1;
        }
        if (timestamp == 0) {
            return -1;
        }
        if (this.end <= timestamp) {
            return -1;
        }
        if (this.start > timestamp) {
            return 1;
        }
        return 0;
    }

    @Override
    public String toString() {
        // Start and end are seconds, so they are multiplied by 1000 for Date.
        Date startDate = new Date(start * 1000);
        Date endDate = new Date(end * 1000);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        return name + ":" + format.format(startDate) + ":" + format.format(endDate);
    }
}
