/*
 * Holds two Integer counts, num and total, both null until set, and prints them.
 */
package com.caltavex.mytoodle.toodledo.model;

public class TasksGetResponseHeader {
	public Integer num;
	public Integer total;

	@Override
	public String toString(){
		return "TasksGetResponseHeader [num=" + num + ", total=" + total + "]";
	}
}
