package com.caltavex.mytoodle.provider;

import android.net.Uri;

import java.util.HashMap;

/**
 * Column names and content Uri for the notebooks table. contentUri is the provider's CONTENT_URI
 * with "notebooks" appended. folder_ord and folder_name are listed alongside the stored columns.
 */
public class NotebookTable {

	/** Content Uri for this table */
    public static final Uri contentUri =
        ToodledoContentProvider.CONTENT_URI.buildUpon().appendPath("notebooks").build();

    /** Column name and content Uri column for Id */
    public static final String COL_ID = "_id";

    /** column name toodledo id */
    public static final String COL_SERVERID = "serverid";
        
    /** column name for title */
    public static final String COL_TITLE = "title";

    /** column name for folder */
    public static final String COL_FOLDER = "folder";
    
    /** column name for modified */
    public static final String COL_MODIFIED = "modified";
    
    /** column name for added */
    public static final String COL_ADDED = "added";

    /** column name for private */
    public static final String COL_PRIVATE = "private";
    
    /** column name for text */
    public static final String COL_TEXT = "text";
    
    /** Column name for account */
    public static final String COL_NAME_ACCOUNT = "account";
    
    /** Column name for localupdated */
    public static final String COL_NAME_LOCALUPDATED = "localupdated";

    /** Column name for localdeleted */
    public static final String COL_NAME_LOCALDELETED = "localdeleted";
    
    /** Column name for localadded */
    public static final String COL_NAME_LOCALADDED = "localadded";    
    
    /** Column name for folder display order */
    public static final String COL_FOLDER_ORDER = "folder_ord"; 
    
    /** Column name for folder name */
    public static final String COL_FOLDER_NAME = "folder_name";    
    
    /**
     * Maps every column name to itself, including folder_ord and folder_name. A query projection
     * can name those two, which NotebookWrapper reads.
     */
    public static final HashMap<String, String> columnMap = new HashMap<String, String>();
    
    static {
        columnMap.put(COL_ID, COL_ID);
        columnMap.put(COL_SERVERID, COL_SERVERID);
        columnMap.put(COL_TITLE, COL_TITLE);
        columnMap.put(COL_FOLDER, COL_FOLDER);
        columnMap.put(COL_MODIFIED, COL_MODIFIED);
        columnMap.put(COL_ADDED, COL_ADDED);
        columnMap.put(COL_PRIVATE, COL_PRIVATE);
        columnMap.put(COL_TEXT, COL_TEXT);
        columnMap.put(COL_NAME_ACCOUNT, COL_NAME_ACCOUNT);
        columnMap.put(COL_NAME_LOCALUPDATED, COL_NAME_LOCALUPDATED);
        columnMap.put(COL_NAME_LOCALDELETED, COL_NAME_LOCALDELETED);
        columnMap.put(COL_NAME_LOCALADDED, COL_NAME_LOCALADDED);
        columnMap.put(COL_FOLDER_ORDER, COL_FOLDER_ORDER);
        columnMap.put(COL_FOLDER_NAME, COL_FOLDER_NAME);
    }
	
}
