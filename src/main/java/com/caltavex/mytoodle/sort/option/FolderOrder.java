package com.caltavex.mytoodle.sort.option;

import com.caltavex.mytoodle.sort.SortKey;

public class FolderOrder implements SortKey {
    @Override
    public String getColumn(boolean qualified) {
        // The raw column name, whatever qualified says. Its condition splits out rows whose
        // order is null.
        return "folder_ord";
    }

    @Override
    public String getCondition() {
        return "is null";
    }

    @Override
    public boolean isDescendingDefault() {
        return false;
    }
}
