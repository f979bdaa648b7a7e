/*
 * Fast-scroll section index over a sorted cursor: the subclass says whether a row is in a section,
 * and the first position of each section is found by a search and cached. Because it is also a
 * DataSetObserver on the bound cursor, any change or invalidation empties the cache. Each lookup
 * moves the shared cursor and then puts it back where it was.
 */
package com.caltavex.mytoodle;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

/**
 * Maps list positions to sections for a cursor sorted by getSectionColumn(). compareRows returns
 * >0 when the row comes before the section, <0 when after, and 0 when the row belongs to it.
 * setSections must run before bindCursor, which clears the cache.
 */
public abstract class CursorSectionIndexer<T> extends DataSetObserver implements SectionIndexer {
    private T[] sections;
    private SparseIntArray positionCache;
    private boolean indented = false;

    private Cursor cursor = null;
    private int columnIndex = -1;

    protected void setSections(T[] sections) {
        this.sections = sections;
        this.positionCache = new SparseIntArray(this.sections.length);
    }

    protected abstract int compareRows(Cursor item, int columnIndex, T sectionValue, boolean indented);

    protected abstract String getSectionColumn();

    /**
     * Unregisters from the previous cursor so that its changes stop clearing this cache. A null
     * cursor is allowed and makes both lookups return 0. A missing section column throws at once.
     */
    public void bindCursor(Cursor cursor, boolean indented) {
        this.indented = indented;
        if (this.cursor != null) {
            this.cursor.unregisterDataSetObserver(this);
        }
       this.cursor = cursor;
        if (cursor != null) {
            String columnName = getSectionColumn();
            this.columnIndex = cursor.getColumnIndex(columnName);
            if (this.columnIndex == -1) throw new RuntimeException("failed to get column index:"+columnName);
            this.cursor.registerDataSetObserver(this);
        }
        this.positionCache.clear();
    }

    @Override
    public Object[] getSections() {
        return this.sections;
    }

    @Override
    public int getPositionForSection(int section) {
        int pos = 0;
        // Section 0 always maps to position 0, and indexes past the end are clamped to the last
        // section.
        if (cursor == null || this.positionCache == null || section <= 0) {
            return pos;
        }
        if (section >= this.sections.length) {
            section = this.sections.length - 1;
        }

        int curPos = cursor.getPosition();
        int count = cursor.getCount();

        pos = this.positionCache.get(section, Integer.MIN_VALUE);
        if (pos != Integer.MIN_VALUE) {
            return pos;
        }

        int prev = 0;
        if (section > 0) {
            prev = this.positionCache.get(section - 1, Integer.MIN_VALUE);
            // The cached start of the previous section, when present, is used as the lower bound
            // of the search.
            if (prev == Integer.MIN_VALUE) prev = 0;
        }

        // search between the previous section's position and the end of the cursor
        int min = prev;
        pos = (min + count) / 2;
        int maxPos = count;
        // Finds the first row that is in or after the section. For example, with 10 rows where
        // rows 0-3 come before it: pos 5 matches, so the bound drops to 5 and pos becomes 2; row 2
        // is before, so pos becomes 4; row 4 matches with prev 3, so the bound drops to 4 and pos
        // becomes 3; row 3 is before, so pos reaches 4 and the loop ends with 4. An empty section
        // yields the next section's start, or the row count if nothing follows.
        while (pos < maxPos) {
            cursor.moveToPosition(pos);

            int result = compareRows(cursor, columnIndex, this.sections[section], indented);
            if (result > 0) {
                pos++;
                if (pos >= count) {
                    pos = count;
                    break;
                }
            } else if (result < 0) {
                maxPos = pos;
                pos = prev;
            } else {
                if (prev == pos) {
                    break;
                }
                maxPos = pos;
                pos = prev;
            }
            int next = (pos + maxPos) / 2;
            prev = pos;
            pos = next;
        }
        this.positionCache.put(section, pos);
        cursor.moveToPosition(curPos);
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        int ret = 0;
        if (this.cursor == null) {
            return ret;
        }
        int curPos = cursor.getPosition();

        cursor.moveToPosition(position);
        // Linear scan that returns the first matching section, or 0 when no section matches the
        // row.
        for (int i = 0; i < this.sections.length; i++) {
            int result = compareRows(cursor, columnIndex, this.sections[i], indented);
            if (result == 0) {
                ret = i;
                break;
            }
        }
        cursor.moveToPosition(curPos);
        return ret;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        positionCache.clear();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        positionCache.clear();
    }

}
