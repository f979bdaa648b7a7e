/*
 * Adapts a Context model to a row of the contexts table. readFromCursor lets BaseRecord read its
 * own columns first and then fills the wrapped Context's server id and name. toContentValues adds
 * those two fields on top of BaseRecord's values.
 */
package com.caltavex.mytoodle.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.caltavex.mytoodle.toodledo.model.Context;

public class ContextWrapper extends BaseRecord {

    /**
     * Held by reference, so edits made through getContext show up in the next toContentValues.
     */
    private Context context;
    
	public ContextWrapper() {
		super();
		context = new Context();
	}
	
	
	public ContextWrapper(String account, Context context) {
		super(account);
		this.context = context;
	}


	public Context getContext() {
		return context;
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		
		context.id = cursor.getLong(cursor.getColumnIndex(ContextTable.COL_SERVERID));
		context.name = cursor.getString(cursor.getColumnIndex(ContextTable.COL_NAME));
	}


	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		
		values.put(ContextTable.COL_SERVERID, context.id);
		values.put(ContextTable.COL_NAME, context.name);
		
		return values;
	}	

	@Override
	public String toString() {
		return "ContextWrapper [context=" + context + "]";
	}

}
