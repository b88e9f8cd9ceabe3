/*
 * Receives the sign-in result once the web flow ends, however it ends.
 */
package com.rendaro.uim.uimwebview;

public interface AndroidOAuthCallback {
	void onFinished(OAuthData data);
}
