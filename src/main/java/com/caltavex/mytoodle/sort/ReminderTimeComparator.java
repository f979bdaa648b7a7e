package com.caltavex.mytoodle.sort;

import com.caltavex.mytoodle.DateUtils;
import com.caltavex.mytoodle.provider.TaskWrapper;
import com.caltavex.mytoodle.toodledo.model.Task;

import java.util.Comparator;

/**
 * Orders tasks by reminder time, earliest first: the due date and time less the reminder minutes.
 */
public class ReminderTimeComparator implements Comparator<TaskWrapper> {

	@Override
	public int compare(TaskWrapper lhs, TaskWrapper rhs) {
		long left = reminderTime(lhs.getTask());
		long right = reminderTime(rhs.getTask());
		return left < right ? -1 : (left == right ? 0 : 1);
	}

	private static long reminderTime(Task task) {
		return DateUtils.combineDateAndTime(task.duedate, task.duetime) - task.remind * 60L * 1000L;
	}
}
