/*
 * Holds the reply fields of the account/get call as public boxed fields, so any value not set
 * stays null rather than zero: userid and email as strings, nine Integer fields and eight Long
 * fields. Nothing is validated or derived, and the only behaviour is toString.
 */
package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the account/get API call
 */
public class AccountGetResponse {
	
	public String userid;
    public Integer pro;
    public String email;
    public Integer dateformat;
    public Integer timezone;
    public Integer hidemonths;
    public Integer hotlistpriority;
    public Integer hotlistduedate;
    public Integer hotliststar;
    public Integer hotliststatus;
    public Integer showtabnums;
    public Long lastedit_task;
    public Long lastdelete_task;
    public Long lastedit_folder;
    public Long lastedit_context;
    public Long lastedit_goal;
    public Long lastedit_location;
    public Long lastedit_note;
    public Long lastdelete_note;
	
    @Override
    public String toString() {
    	// Lists every field in declaration order. Only userid and email are wrapped in single
    	// quotes, and an unset field prints as null, so a missing email appears as email='null'.
    	return "AccountGetResponse{" +
    	"userid='" + userid + '\'' +
    	", pro=" + pro +
    	", email='" + email + '\'' +
    	", dateformat=" + dateformat +
    	", timezone=" + timezone +
    	", hidemonths=" + hidemonths +
    	", hotlistpriority=" + hotlistpriority +
    	", hotlistduedate=" + hotlistduedate +
    	", hotliststar=" + hotliststar +
    	", hotliststatus=" + hotliststatus +
    	", showtabnums=" + showtabnums +
    	", lastedit_task=" + lastedit_task +
    	", lastdelete_task=" + lastdelete_task +
    	", lastedit_folder=" + lastedit_folder +
    	", lastedit_context=" + lastedit_context +
    	", lastedit_goal=" + lastedit_goal +
    	", lastedit_location=" + lastedit_location +
    	", lastedit_note=" + lastedit_note +
    	", lastdelete_note=" + lastdelete_note +
    	'}';
    }
}
