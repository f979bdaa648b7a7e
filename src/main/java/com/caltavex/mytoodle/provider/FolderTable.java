package com.caltavex.mytoodle.provider;

import android.net.Uri;

import java.util.HashMap;

/**
 * Column names and content Uri for the folders table. contentUri is the provider's CONTENT_URI
 * with "folders" appended.
 */
public class FolderTable {

	/** Content Uri for this table */
    public static final Uri contentUri =
        ToodledoContentProvider.CONTENT_URI.buildUpon().appendPath("folders").build();

    /** Column name and content Uri column for Id */
    public static final String COL_ID = "_id";   

    /** column name toodledo id */
    public static final String COL_SERVERID = "serverid";
        
    /** column name for name */
    public static final String COL_NAME = "name";

    /** column name for private */
    public static final String COL_PRIVATE = "private";
    
    /** column name for archived */
    public static final String COL_ARCHIVED = "achived";
    
    /** column name for order */
    public static final String COL_ORD = "ord";
    
    /** column name for order2 */
    public static final String COL_ORD2 = "ord2";    

    /** Column name for account */
    public static final String COL_NAME_ACCOUNT = "account";
    
    /** Column name for localupdated */
    public static final String COL_NAME_LOCALUPDATED = "localupdated";

    /** Column name for localdeleted */
    public static final String COL_NAME_LOCALDELETED = "localdeleted";
    
    /** Column name for localadded */
    public static final String COL_NAME_LOCALADDED = "localadded";
    
    /**
     * Maps every column name to itself, so new columns belong both here and above. ord2 is listed
     * here, but FolderWrapper neither reads nor writes it.
     */
    public static final HashMap<String, String> columnMap = new HashMap<String, String>();
    
    static {
        columnMap.put(COL_ID, COL_ID);
        columnMap.put(COL_SERVERID, COL_SERVERID);
        columnMap.put(COL_NAME, COL_NAME);
        columnMap.put(COL_PRIVATE, COL_PRIVATE);
        columnMap.put(COL_ARCHIVED, COL_ARCHIVED);
        columnMap.put(COL_ORD, COL_ORD);
        columnMap.put(COL_ORD2, COL_ORD2);
        columnMap.put(COL_NAME_ACCOUNT, COL_NAME_ACCOUNT);
        columnMap.put(COL_NAME_LOCALUPDATED, COL_NAME_LOCALUPDATED);
        columnMap.put(COL_NAME_LOCALDELETED, COL_NAME_LOCALDELETED);
        columnMap.put(COL_NAME_LOCALADDED, COL_NAME_LOCALADDED);
    }
}
