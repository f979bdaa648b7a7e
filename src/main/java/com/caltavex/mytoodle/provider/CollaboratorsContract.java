/*
 * Defines the collaborators content URI under the provider's base URI and an identity projection
 * map for its five columns.
 */
package com.caltavex.mytoodle.provider;

import android.net.Uri;

import java.util.HashMap;

public class CollaboratorsContract {

	public static final Uri contentUri = ToodledoContentProvider.CONTENT_URI
			.buildUpon().appendPath("collaborators").build();

	public static final HashMap<String, String> projectionMap =
			new HashMap<String, String>();
	
	static {
		projectionMap.put("_id", "_id");
		projectionMap.put("serverid", "serverid");
		projectionMap.put("name", "name");
		projectionMap.put("reassignable", "reassignable");
		projectionMap.put("sharable", "sharable");
	}
}
