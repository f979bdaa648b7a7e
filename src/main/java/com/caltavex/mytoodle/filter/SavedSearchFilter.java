/*
 * Expands a saved search into SQL. The searches come from a ContextAdapter: createAdapter builds
 * one for display, and describeFilter builds one with a fixed layout if none exists yet, then
 * findSelected picks the entry whose id matches setId. That entry's json is parsed into named
 * groups of SearchField values; SearchQuery.toWhereClause turns each field into an expression, and
 * the expressions are joined with AND and OR according to the entry's bool value before being
 * appended to clause.
 */
package com.caltavex.mytoodle.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltavex.mytoodle.ExtendedItem;
import com.caltavex.mytoodle.R;
import com.caltavex.mytoodle.adapter.ContextAdapter;
import com.caltavex.mytoodle.toodledo.model.SearchField;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SavedSearchFilter implements FilterItem {
    private long id;
    /**
     * createAdapter always replaces this; describeFilter creates one only while it is still null.
     */
    private ContextAdapter adapter;
    private Context context;

    public SavedSearchFilter(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return "Saved Search";
    }

    @Override
    public ArrayAdapter<? extends com.caltavex.mytoodle.ListItem> createAdapter(Context context, int rowLayout, boolean showBadge) {
        adapter = new ContextAdapter(context, rowLayout,
                ContextAdapter.ALL_TASKS_FLAG,
                null,
                showBadge);

        return adapter;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Linear search by id; returns null when nothing matches, including when the adapter holds no
     * items yet, and describeFilter then adds nothing.
     */
    private ExtendedItem findSelected() {
        ExtendedItem selected = null;

        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            ExtendedItem item = adapter.getItem(i);

            if (item.id == id) {
                selected = item;
                break;
            }
        }

        return selected;
    }

    @Override
    public String describeFilter(String clause, ArrayList<String> selectionArgs, SharedPreferences sharedPreferences, boolean qualified) {
        if (adapter == null) {
            adapter = new ContextAdapter(context, R.layout.navigation_spinner_item, ContextAdapter.ALL_TASKS_FLAG, null, false);
        }

        // A null or empty preference leaves dateFormat at 0; a non-numeric one makes
        // Integer.parseInt throw.
        String dateFormatString = sharedPreferences.getString("preference_date_format", "0");
        Integer dateFormat = 0;
        if (!Strings.isNullOrEmpty(dateFormatString)) {
            dateFormat = Integer.parseInt(dateFormatString);
        }

        ExtendedItem selected = findSelected();
        if (selected != null && selected.id != -1) {

            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Map<String, SearchField>>>() {
            }.getType();
            Map<String, Map<String, SearchField>> searchGroups = gson.fromJson(selected.json, type);

            List<List<String>> groupFields = new ArrayList<List<String>>();

            for (Map.Entry<String, Map<String, SearchField>> searchGroup : searchGroups.entrySet()) {
                List<String> fields = new ArrayList<String>();
                for (Map.Entry<String, SearchField> searchFieldEntry : searchGroup.getValue().entrySet()) {
                    if (searchFieldEntry.getValue() != null) {
                        // Each field's arguments are collected separately and merged only when it
                        // yields an expression, so arguments and placeholders are appended in the
                        // same loop order and stay aligned.
                        ArrayList<String> localSelectionArgs = new ArrayList<String>();
                        String expression = SearchQuery.toWhereClause(searchFieldEntry.getValue(), localSelectionArgs, dateFormat);

                        if (!Strings.isNullOrEmpty(expression)) {
                            fields.add(expression);
                            selectionArgs.addAll(localSelectionArgs);

                            // Each field of the "root" group forms a group of its own
                            if (searchGroup.getKey().equals("root")) {
                                groupFields.add(fields);
                                fields = new ArrayList<String>();
                            }
                        }
                    }
                }

                // A non-root group puts all its fields into one group; a group whose fields
                // produced no expression is dropped.
                if (!fields.isEmpty()) {
                    groupFields.add(fields);
                }
            }

            String groupCondition;
            String fieldCondition;

            // Example: root fields a and b plus a group holding c and d give (a) AND (b) AND (c OR
            // d) when bool is "All", and (a) OR (b) OR (c AND d) otherwise.
            if (selected.bool.equals("All")) {
                groupCondition = " AND ";
                fieldCondition = " OR ";
            } else {
                groupCondition = " OR ";
                fieldCondition = " AND ";
            }

            List<String> groupExpressions = new ArrayList<String>();
            // If no field produced an expression, nothing is appended, so an empty search never
            // adds "AND ()".
            if (!groupFields.isEmpty()) {
                for (List<String> fields : groupFields) {
                    groupExpressions.add("(" + Joiner.on(fieldCondition).join(fields) + ")");
                }

                String expression = Joiner.on(groupCondition).join(groupExpressions);

                clause += " AND (" + expression + ")";
            }
        }

        return clause;
    }
}
