/*
 * Holds one task as public fields, each with a starting value, so a new instance has most numbers
 * at 0, text fields empty and sharedwith an empty list. The int constants name the codes for
 * priority and via, and toString prints every field in declaration order.
 */
package com.caltavex.mytoodle.toodledo.model;

import java.util.ArrayList;
import java.util.Collection;

public class Task {

	/**
	 * Priority codes run from -1 to 3; the priority field starts at 1, which is PRIORITY_MEDIUM.
	 */
	public static final int PRIORITY_NEGATIVE = -1;
	public static final int PRIORITY_LOW = 0;
	public static final int PRIORITY_MEDIUM = 1;
	public static final int PRIORITY_HIGH = 2;
	public static final int PRIORITY_TOP = 3;

	/**
	 * Codes for the via field; the listed values skip 5, and via starts at 0, VIA_MAIN_WEBSITE.
	 */
	public static final int VIA_MAIN_WEBSITE = 0;
	public static final int VIA_EMAIL_IMPORT = 1;
	public static final int VIA_FIREFOX_ADDON = 2;
	public static final int VIA_API = 3;
	public static final int VIA_WIDGETS = 4;
	public static final int VIA_MOBILE_PHONE = 6;
	public static final int VIA_IPHONE = 7;
	public static final int VIA_IMPORT_TOOLS = 8;
	public static final int VIA_TWITTER = 9;

	public Long id = 0L;
	public String title = "";
	public String tag = "";
	public Long folder = 0L;
	public Long context = 0L;
	public Long goal = 0L;
	public Long location = 0L;
	public Long parent = 0L;
	public Long children = 0L;
	public Long order = 0L;
	public Long duedate = 0L;
	public Integer duedatemod = 0;
	public Long startdate = 0L;
	public Long duetime = 0L;
	public Long starttime = 0L;
	public Integer remind = 0;
	/**
	 * repeat is a plain string; Repeat's converters work on such strings, but nothing in this
	 * class checks its format.
	 */
	public String repeat = "";
	public Integer repeatfrom = 0;
	public Integer status = 0;
	public Integer length = 0;
	/** See PRIORITY_* */
	public Integer priority = 1;
	public Integer star = 0;
	public Long modified = 0L;
	public Long completed = 0L;
	public Long added = 0L;
	public Long timer = 0L;
	public Long timeron = 0L;
	public String note = "";
	public String meta = "";
	public String addedby = "";
	public Integer via = 0;
	public Integer shared = 0;
	public String sharedowner = "";
	/**
	 * Starts as an empty ArrayList rather than null, so callers can add entries or iterate at
	 * once.
	 */
	public Collection<String> sharedwith = new ArrayList<String>();
	public Integer hasAttachment = 0;

	/**
	 * Unlike the other counters, reschedule starts at 1.
	 */
	public int reschedule = 1;
	/**
	 * Error returned for a task, 0 if there is no error
	 */
	public int errorCode = 0;
	/**
	 * Text paired with errorCode; stays empty when no error was set.
	 */
	public String errorDesc = "";

	public Long ref = 0L;

	@Override public String toString(){
		return "Task{" + "id=" + id + ", title='" + title + '\'' + ", tag='" + tag + '\'' + ", folder=" + folder + ", context=" + context + ", goal=" + goal + ", location=" + location + ", parent=" + parent + ", children=" + children + ", order=" + order + ", duedate=" + duedate + ", duedatemod=" + duedatemod + ", startdate=" + startdate + ", duetime=" + duetime + ", starttime=" + starttime + ", remind=" + remind + ", repeat='" + repeat + '\'' + ", repeatfrom=" + repeatfrom + ", status=" + status + ", length=" + length + ", priority=" + priority + ", star=" + star + ", modified=" + modified + ", completed=" + completed + ", added=" + added + ", timer=" + timer + ", timeron=" + timeron + ", note='" + note + '\'' + ", meta='" + meta + '\'' + ", addedby='" + addedby + '\'' + ", via=" + via + ", shared=" + shared + ", sharedowner='" + sharedowner + '\'' + ", sharedwith='" + sharedwith + '\'' + ", hasAttachment=" + hasAttachment + ", reschedule=" + reschedule + ", errorCode=" + errorCode + ", errorDesc='" + errorDesc + '\'' + ", ref=" + ref + '}';
	}
}
