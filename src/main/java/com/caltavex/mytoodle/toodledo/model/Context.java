/*
 * Plain id and name pair, both null until assigned.
 */
package com.caltavex.mytoodle.toodledo.model;

public class Context {
	public Long id;
    public String name;
}
