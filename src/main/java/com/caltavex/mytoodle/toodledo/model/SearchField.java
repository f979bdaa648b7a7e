package com.caltavex.mytoodle.toodledo.model;

/*
 A rule of a saved search: field, type of comparison and value.
*/
public class SearchField {

	public String field;
	public String type;
	public String value;

	/**
	 * Fields may be null; toString prints them as 'null'.
	 */
	@Override public String toString(){
		return "SearchField{" + "field='" + field + '\'' + ", type='" + type + '\'' + ", value='" + value + '\'' + '}';
	}
}
