/*
 * Holds one folder's id, name and three Integer fields; toString prints each, writing null for
 * unset ones.
 */
package com.caltavex.mytoodle.toodledo.model;

public class Folder {
	public Long id;
	public String name;
	public Integer privat;
	public Integer archived;
	public Integer ord;
	
	@Override
	public String toString() {
		return "Folder [id=" + id + ", name=" + name + ", privat=" + privat
				+ ", archived=" + archived + ", ord=" + ord + "]";
	}
}
