/*
 * Holds the row id, account and local update/delete flags shared by stored records, read from a
 * cursor and written to ContentValues.
 */
package com.caltavex.mytoodle.provider;

import android.content.ContentValues;
import android.database.Cursor;

public class BaseRecord {

	private int id;
	protected boolean localDeleted = false;
	protected boolean localUpdated = false;
	private String account;

	public BaseRecord() {
	}

	public BaseRecord(String acct) {
		account = acct;
	}

	/**
	 * Expects _id, account, localupdated and localdeleted columns; a flag is true only when its
	 * column holds exactly 1.
	 */
	public void readFromCursor(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndex("_id"));
		account = cursor.getString(cursor
				.getColumnIndex("account"));
		localUpdated = cursor.getInt(cursor
				.getColumnIndex("localupdated")) == 1;
		localDeleted = cursor.getInt(cursor
				.getColumnIndex("localdeleted")) == 1;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * The id is not included.
	 */
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();

		values.put("account", account);
		values.put("localupdated", localUpdated);
		values.put("localdeleted", localDeleted);

		return values;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

}
