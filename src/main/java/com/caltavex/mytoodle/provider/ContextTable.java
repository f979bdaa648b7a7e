package com.caltavex.mytoodle.provider;

import android.net.Uri;

import java.util.HashMap;

/**
 * Column names and content Uri for the contexts table. contentUri is the provider's CONTENT_URI
 * with the path segment "contexts" appended.
 */
public class ContextTable {

	/** Content Uri for this table */
    public static final Uri contentUri =
        ToodledoContentProvider.CONTENT_URI.buildUpon().appendPath("contexts").build();

    /** Column name and content Uri column for Id */
    public static final String COL_ID = "_id";   

    /** column name toodledo id */
    public static final String COL_SERVERID = "serverid";
        
    /** column name for name */
    public static final String COL_NAME = "name";

    /** Column name for account */
    public static final String COL_NAME_ACCOUNT = "account";
    
    /** Column name for localupdated */
    public static final String COL_NAME_LOCALUPDATED = "localupdated";

    /** Column name for localdeleted */
    public static final String COL_NAME_LOCALDELETED = "localdeleted";
    
    /** Column name for localadded */
    public static final String COL_NAME_LOCALADDED = "localadded";
    
    /**
     * Maps every column name to itself. A column declared above but left out of this map is not
     * covered by it, so add new columns in both places.
     */
    public static final HashMap<String, String> columnMap = new HashMap<String, String>();
    
    static {
        columnMap.put(COL_ID, COL_ID);
        columnMap.put(COL_SERVERID, COL_SERVERID);
        columnMap.put(COL_NAME, COL_NAME);
        columnMap.put(COL_NAME_ACCOUNT, COL_NAME_ACCOUNT);
        columnMap.put(COL_NAME_LOCALUPDATED, COL_NAME_LOCALUPDATED);
        columnMap.put(COL_NAME_LOCALDELETED, COL_NAME_LOCALDELETED);
        columnMap.put(COL_NAME_LOCALADDED, COL_NAME_LOCALADDED);
    }
}
