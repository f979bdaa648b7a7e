/*
 * Compares two wrapped tasks by computing one millisecond value for each, so tasks can be ordered
 * in memory without a query.
 */
package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.toodledo.model.Task;

import java.util.Comparator;

/**
 * Orders tasks by reminder time, earliest first: the due date and time less the reminder minutes,
 * as the alarm receiver computes it.
 */
public class ReminderTimeComparator implements Comparator<TaskWrapper> {
	@Override
	public int compare(TaskWrapper left, TaskWrapper right) {
		return Long.compare(reminderTime(left.getTask()), reminderTime(right.getTask()));
	}

	private static long reminderTime(Task task) {
		// remind is in minutes and is scaled to milliseconds with long factors: a remind of 30
		// subtracts 1,800,000 ms from the value DateUtils.combineDateAndTime returns.
		return DateUtils.combineDateAndTime(task.duedate, task.duetime) - task.remind * 60L * 1000L;
	}
}
