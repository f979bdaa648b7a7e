/*
 * Maps a Notebook model to and from a row of the notebooks table. readFromCursor lets BaseRecord
 * read its columns, then fills the wrapped Notebook plus two display fields, the folder's name and
 * order. toContentValues writes only the Notebook's own columns over BaseRecord's values, so those
 * two extras never reach an insert or update.
 */
package com.caltavex.mytoodle.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.caltavex.mytoodle.toodledo.model.Notebook;

public class NotebookWrapper extends BaseRecord {

	private Notebook notebook;

	// Read from the cursor only; not written back by toContentValues.
	public String folderName;
	/**
	 * Display order of the notebook's folder, read from the folder_ord column and, like
	 * folderName, never written back.
	 */
	public int folderOrder;
	
	public NotebookWrapper() {
		super();
		notebook = new Notebook();
	}
	
	public NotebookWrapper(String account, Notebook notebook) {
		super(account);
		this.notebook = notebook;
	}

	public Notebook getNotebook() {
		return notebook;
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		
		notebook.id = cursor.getLong(cursor.getColumnIndex(NotebookTable.COL_SERVERID));
		notebook.title = cursor.getString(cursor.getColumnIndex(NotebookTable.COL_TITLE));
		notebook.folder = cursor.getLong(cursor.getColumnIndex(NotebookTable.COL_FOLDER));
		notebook.modified = cursor.getLong(cursor.getColumnIndex(NotebookTable.COL_MODIFIED));
		notebook.added = cursor.getLong(cursor.getColumnIndex(NotebookTable.COL_ADDED));
		notebook.privat = cursor.getInt(cursor.getColumnIndex(NotebookTable.COL_PRIVATE));
		notebook.text = cursor.getString(cursor.getColumnIndex(NotebookTable.COL_TEXT));
		// The cursor must carry folder_ord and folder_name as well as the table's own columns,
		// since both are looked up here by name.
		folderOrder = cursor.getInt(cursor.getColumnIndex(NotebookTable.COL_FOLDER_ORDER));
		folderName = cursor.getString(cursor.getColumnIndex(NotebookTable.COL_FOLDER_NAME));
	}


	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		
		values.put(NotebookTable.COL_SERVERID, notebook.id);
		values.put(NotebookTable.COL_TITLE, notebook.title);
		values.put(NotebookTable.COL_FOLDER, notebook.folder);
		values.put(NotebookTable.COL_MODIFIED, notebook.modified);
		values.put(NotebookTable.COL_ADDED, notebook.added);
		values.put(NotebookTable.COL_PRIVATE, notebook.privat);
		values.put(NotebookTable.COL_TEXT, notebook.text);
		
		return values;
	}	

	@Override
	public String toString() {
		return "NotebookWrapper [notebook=" + notebook + "]";
	}
	
}
