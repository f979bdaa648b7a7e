/*
 * Callback contract for receiving a newly issued access token string.
 */
package com.caltavex.mytoodle.webview;

public interface AccessTokenListener {
	public void onAccessTokenUpdated(String tokenString);
}
