/*
 * Maps a Location model to and from a row of the locations table. readFromCursor first lets
 * BaseRecord read its columns, then fills id, name, description, latitude and longitude on the
 * wrapped Location. toContentValues does the reverse on top of BaseRecord's values, so the two
 * stay symmetric.
 */
package com.caltavex.mytoodle.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.caltavex.mytoodle.toodledo.model.Location;

public class LocationWrapper extends BaseRecord {
	
	private Location location;
	
	public LocationWrapper() {
		super();
		location = new Location();
	}
	
	public LocationWrapper(String account, Location location) {
		super(account);
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		super.readFromCursor(cursor);
		location.id = cursor.getLong(cursor.getColumnIndex(LocationTable.COL_SERVERID));
		location.name = cursor.getString(cursor.getColumnIndex(LocationTable.COL_NAME));
		location.description = cursor.getString(cursor.getColumnIndex(LocationTable.COL_DESCRIPTION));
		// Latitude and longitude are read with getFloat, so they come back at float precision
		// whatever the column holds.
		location.lat = cursor.getFloat(cursor.getColumnIndex(LocationTable.COL_LAT));
		location.lon = cursor.getFloat(cursor.getColumnIndex(LocationTable.COL_LON));
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		
		values.put(LocationTable.COL_SERVERID, location.id);
		values.put(LocationTable.COL_NAME, location.name);
		values.put(LocationTable.COL_DESCRIPTION, location.description);
		values.put(LocationTable.COL_LAT, location.lat);
		values.put(LocationTable.COL_LON, location.lon);
		
		return values;
	}

	@Override
	public String toString() {
		return "LocationWrapper [location=" + location + "]";
	}
	
	

}
