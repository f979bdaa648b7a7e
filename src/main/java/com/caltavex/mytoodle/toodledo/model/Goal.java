/*
 * Holds one goal's fields as boxed types, each null until assigned.
 */
package com.caltavex.mytoodle.toodledo.model;

public class Goal {
	public Long id;
	public String name;
	public Long contributes;
	/** 0 = Lifelong 1 = Long-Term 2 = Short-Term */
	public Integer level;
	public Integer archived;
	
    
}
