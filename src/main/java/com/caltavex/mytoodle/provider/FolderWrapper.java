/*
 * Maps a Folder model to and from a row of the folders table, layering its columns over those
 * handled by BaseRecord. readFromCursor fills the wrapped Folder from a cursor row, and
 * toContentValues builds the values to store it.
 */
package com.caltavex.mytoodle.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.caltavex.mytoodle.toodledo.model.Folder;

public class FolderWrapper extends BaseRecord {

    private Folder folder;

	public FolderWrapper() {
		super();
		folder = new Folder();
	}
	
	public FolderWrapper(String account, Folder folder) {
		super(account);
		this.folder = folder;
	}

	public Folder getFolder() {
		return folder;
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		
		// Columns are looked up by the FolderTable names, so the cursor must carry serverid, name,
		// private, the archived column and ord. The ord2 column is neither read nor written here.
		folder.id = cursor.getLong(cursor.getColumnIndex(FolderTable.COL_SERVERID));
		folder.name = cursor.getString(cursor.getColumnIndex(FolderTable.COL_NAME));
		folder.privat = cursor.getInt(cursor.getColumnIndex(FolderTable.COL_PRIVATE));
		folder.archived = cursor.getInt(cursor.getColumnIndex(FolderTable.COL_ARCHIVED));
		folder.ord = cursor.getInt(cursor.getColumnIndex(FolderTable.COL_ORD));
	}


	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		
		values.put(FolderTable.COL_SERVERID, folder.id);
		values.put(FolderTable.COL_NAME, folder.name);
		values.put(FolderTable.COL_PRIVATE, folder.privat);
		values.put(FolderTable.COL_ARCHIVED, folder.archived);
		values.put(FolderTable.COL_ORD, folder.ord);
		
		return values;
	}	

	@Override
	public String toString() {
		return "FolderWrapper [folder=" + folder + "]";
	}

}
