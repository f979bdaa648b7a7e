/*
 * Builds its sections once, at construction, by querying the tag table, so a tag added later has
 * no section until a new TagSort is made. compareRows reads only a row's first comma-separated tag
 * and compares it to a section label, while getMeta shows the full tag list.
 */
package com.caltavex.mytoodle.sort;

import android.content.Context;
import android.database.Cursor;

import com.caltavex.mytoodle.CursorSectionIndexer;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.SpanInfo;
import com.caltavex.mytoodle.provider.TagTable;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.util.IconFont;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * One section a tag, whatever its case in alphabetical order, then "No Tag"; reversed when
 * descending. A task falls in the section of the first tag in its list, where TagSortSql's
 * ORDER BY on the lower-cased list puts it.
 */
public class TagSort extends CursorSectionIndexer<String> implements SortOption {

    private boolean ascending;

    public TagSort(Context context, boolean ascending) {
        // The tags of every task the list may show (completed ones too), split and trimmed as
        // the Tag view lists them.
        TreeSet<String> tags = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Cursor cursor = context.getContentResolver().query(TagTable.contentUri, new String[] { "tag" },
                "localdeleted=?", new String[] { "0" }, null);
        // Each stored value is split on commas, and blank pieces, such as those left by a trailing
        // comma, are skipped so no empty section appears.
        while (cursor.moveToNext())
            for (String tag : cursor.getString(0).split(","))
                if (tag.trim().length() > 0)
                    tags.add(tag.trim());
        cursor.close();

        // The case-insensitive TreeSet has already sorted the tags and merged case variants on
        // add, so Work and work give one section spelled as first seen.
        List<String> sections = new ArrayList<String>(tags);
        // No Tag is appended after the sorted tags and moves to the front once the list is
        // reversed.
        sections.add("No Tag");
        if (!ascending)
            Collections.reverse(sections);
        setSections(sections.toArray(new String[] {}));
        this.ascending = ascending;
    }

    @Override
    public String getLabel(int section) {
        return (String) getSections()[section];
    }

    @Override
    public SpanInfo getMeta(Context context, TaskWrapper tw, Boolean completed) {
        SpanInfo sr = new SpanInfo();
        sr.text = tw.getTask().tag;
        sr.visibility = 0;
        sr.color = context.getResources().getColor(R.color.meta_default_color);
        sr.key = IconFont.getGlyphByAlias("Tag");
        return sr;
    }

    @Override
    protected String getSectionColumn() {
        return "tag";
    }

    @Override
    protected int compareRows(Cursor cursor, int col, String tag, boolean indented) {
        String value = SortSql.getInheritedString(cursor, col, indented);
        int comma = value.indexOf(',');
        // Only the trimmed text before the first comma counts, so an empty or blank list gives an
        // empty first tag.
        String first = (comma < 0 ? value : value.substring(0, comma)).trim();
        int cmp;
        // An untagged row matches only "No Tag", which comes after every tag.
        if (tag.equals("No Tag"))
            cmp = (first.isEmpty() ? 0 : 1);
        else if (first.isEmpty())
            cmp = -1;
        else
            cmp = -first.compareToIgnoreCase(tag);

        // Ascending examples: a first tag of apple against section banana gives 1, and an untagged
        // row against it gives -1. Descending negates both to match the reversed sections.
        return ascending ? cmp : -cmp;
    }
}
