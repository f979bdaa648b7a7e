/*
 * Reads the accounts of type com.caltavex.mytoodle from AccountManager each time it is used,
 * either to fill a list of their names or to pick a default name.
 */
package com.caltavex.mytoodle.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Lists the names of every account of type com.caltavex.mytoodle, in the order AccountManager returns
 * them.
 */
public class AccountAdapter extends ArrayAdapter<String> {
	public AccountAdapter(Context context, int resource) {
		super(context, resource);
		
		AccountManager accountManager = AccountManager.get(context); 
		Account[] accounts = accountManager.getAccountsByType("com.caltavex.mytoodle");
		for (Account account : accounts) {
			add(account.name);
		}
	}
	
	/**
	 * Returns null when no account of that type exists, so callers must handle the no-account
	 * case.
	 */
	public static String firstAccountName(Context context) {
		AccountManager accountManager = AccountManager.get(context); 
		Account[] accounts = accountManager.getAccountsByType("com.caltavex.mytoodle");
		String name = null;
		if (accounts!=null && accounts.length>0) {
			name = accounts[0].name;
		}
		return name;
	}
}
