/*
 * Holds only a list of IdOrError entries, null until set.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.List;

public class TasksDeleteResponse {
	public List<IdOrError> tasks;
}
