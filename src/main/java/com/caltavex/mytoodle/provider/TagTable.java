package com.caltavex.mytoodle.provider;

import android.net.Uri;

/**
 * Declares only the content Uri, with no column names or column map.
 */
public class TagTable {

	/** Content Uri for this table */
    public static final Uri contentUri =
        ToodledoContentProvider.CONTENT_URI.buildUpon().appendPath("tags").build();
	
}
