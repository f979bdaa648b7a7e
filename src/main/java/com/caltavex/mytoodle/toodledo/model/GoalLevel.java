/*
 * Pairs a display label with an integer level. Three shared constants cover levels 0 to 2 and are
 * gathered in ALL, and toString returns only the label.
 */
package com.caltavex.mytoodle.toodledo.model;

public class GoalLevel {
	public static GoalLevel LIFELONG = new GoalLevel("Lifelong", 0);
	public static GoalLevel LONGTERM = new GoalLevel("Long-term", 1);
	public static GoalLevel SHORTTERM = new GoalLevel("Short-term", 2);
	
	public static GoalLevel[] ALL = { LIFELONG, LONGTERM, SHORTTERM };

	private String label;
	private int level;


	public GoalLevel(String label, int level) {
		this.label = label;
		this.level = level;
	}
	
	@Override
	public String toString() {
		return label;
	}
}
