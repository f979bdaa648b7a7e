package com.caltavex.mytoodle.provider;

import android.net.Uri;

import java.util.HashMap;

/**
 * Column names and content Uri for the saved searches table. Unlike the other tables, it declares
 * no localupdated, localdeleted or localadded columns.
 */
public class SavedSearchTable {

	/** Content Uri for this table */
    public static final Uri contentUri =
        ToodledoContentProvider.CONTENT_URI.buildUpon().appendPath("savedsearches").build();

    /** Column name and content Uri column for Id */
    public static final String COL_ID = "_id";

    /** column name toodledo id */
    public static final String COL_SERVERID = "serverid";
        
    /** column name for name */
    public static final String COL_NAME = "name";

    /** column name for order */
    public static final String COL_ORDER = "ord";
    
    /** column name for bool */
    public static final String COL_BOOL = "bool";
    
    /** column name for json */
    public static final String COL_JSON = "json";

    /** Column name for account */
    public static final String COL_NAME_ACCOUNT = "account";
    
    /**
     * Maps every column name to itself. A new column must be added here as well as declared above.
     */
    public static final HashMap<String, String> columnMap = new HashMap<String, String>();
    
    static {
        columnMap.put(COL_ID, COL_ID);
        columnMap.put(COL_SERVERID, COL_SERVERID);
        columnMap.put(COL_NAME, COL_NAME);
        columnMap.put(COL_ORDER, COL_ORDER);
        columnMap.put(COL_BOOL, COL_BOOL);
        columnMap.put(COL_JSON, COL_JSON);
        columnMap.put(COL_NAME_ACCOUNT, COL_NAME_ACCOUNT);
    }
	
}
