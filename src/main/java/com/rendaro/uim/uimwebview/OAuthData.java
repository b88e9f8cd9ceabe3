/*
 * Holds one sign-in result; a field stays null when it is not reported.
 */
package com.rendaro.uim.uimwebview;

public class OAuthData {

	public String status;
	public String provider;
	public String error;
	public String token;
	public String secret;
	public String expires_in;
	public String state;
	
}
