/*
 * A labelled time range that compareDue places a due date against.
 */
package com.caltavex.mytoodle;

public class DueWindow {

	private String label;
	private long startTime;
	private long endTime;

	public DueWindow(String label, long startTime, long endTime) {
		super();
		this.label = label;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns -1 when the window lies before the date, 1 after it, and 0 inside. A window of 100
	 * to 200 gives -1 for 200, 0 for 150 and 1 for 50. A 0-to-0 window matches only a date of 0.
	 */
	public int compareDue(long dueDate) {
		if (startTime == 0 && endTime == 0) {
			if (dueDate == 0) {
				return 0;
			} else {
				return 1;
			}
		} else if (dueDate == 0) {
			return -1;
		} else if (endTime <= dueDate) {
			return -1;
		} else if (startTime > dueDate) {
			return 1;
		} else {
			return 0;
		}
	}
}
