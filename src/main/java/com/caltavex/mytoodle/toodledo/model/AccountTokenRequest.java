package com.caltavex.mytoodle.toodledo.model;

/**
 * This corresponds to the account/token API call
 */
public class AccountTokenRequest {
	/**
	 * Boxed fields with no defaults, so unset ones, vers included, remain null.
	 */
	public String userid;
	public String appid;
	public Integer vers;
	public String sig;
	public String os;
	public String device; 

}
