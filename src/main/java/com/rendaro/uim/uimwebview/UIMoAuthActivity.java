/*
 * Runs a web sign-in in a full-screen WebView and reports one result back. show() stores the URL,
 * cookie option and callback in static fields before starting the activity, and onCreate reads
 * them from there. The WebView client checks each navigation for a result marker, parses the JSON
 * after it into the OAuthData, fires the callback and finishes. A load error is reported the same
 * way, and onPause reports "canceled" on close. Each path clears the callback after use, so it
 * fires at most once per show().
 */
package com.rendaro.uim.uimwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.rendaro.uim.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled") 
public class UIMoAuthActivity extends Activity {
	
	private static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	/**
	 * These are static so show() can hand values to the instance that startActivity creates; a
	 * second show() overwrites them.
	 */
	private static AndroidOAuthCallback callback;
	private static String url;
	/**
	 * When false, onCreate removes all stored cookies, so no earlier session carries over.
	 */
	private static boolean preserveCookies;
	
	private WebView webView;
	/**
	 * Filled in by the WebView client and handed to the callback; all fields start as null.
	 */
	private OAuthData oauthData = new OAuthData();
	private ProgressDialog loadingDialog;
	
	public static void show(Activity activity, String theUrl, boolean preserve, AndroidOAuthCallback oauthCallback){
		callback = oauthCallback;
		url = theUrl;
		preserveCookies = preserve;
		activity.startActivity(new Intent(activity, UIMoAuthActivity.class));
	}
	
	@SuppressWarnings("deprecation")
	public static void logout(Activity activity){
		CookieManager cookieManager = CookieManager.getInstance();
	    // Older API levels need a CookieSyncManager instance before cookies are changed.
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
	        CookieSyncManager.createInstance(activity);
	    }
	    cookieManager.removeAllCookie();
	}
	
	public OAuthData getData(){
		return oauthData;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setMessage("Loading...");
		
		CookieManager cookieManager = CookieManager.getInstance();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		}
		cookieManager.setAcceptCookie(true);
		if(!preserveCookies) {
			cookieManager.removeAllCookie();
		}
		

		// The layout must hold a WebView with the id webview.
		webView = (WebView) findViewById(R.id.webview);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.setLayoutParams(MATCH_PARENT_PARAMS);
	
			
		webView.setWebViewClient(new OAuthWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		// Loads the URL that show() stored.
		webView.loadUrl(url);
	}
	
	@Override
	protected void onPause (){
		// isFinishing() separates a real close from a temporary pause, so only a close reports. If
		// the client already reported, callback is null and nothing fires again.
		if(callback != null && isFinishing()) {
			// Reaching here with no token means the page was closed before any result arrived, so
			// the result is reported as canceled.
			if (oauthData.token == null){
				oauthData.status = "canceled";
				oauthData.error = "canceled";
			}
			callback.onFinished(oauthData);
			callback = null;
		}
		super.onPause();
	}

	private class OAuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			String url = null;
			
			try {
				// The whole URL is decoded as UTF-8 so the JSON in the fragment becomes plain
				// text.
				url = URLDecoder.decode(urlString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				oauthData.status = "error";
				oauthData.error = e.getMessage();
			} 
			
			if(url.contains("#oauthio=")) {
				String jsonCallbackString = url.replace(url.substring(0, url.indexOf("=", url.indexOf("#oauthio="))+1), "");

				JSONObject json = null;
				try {
					json = new JSONObject(jsonCallbackString);
				} catch (JSONException e) {
					oauthData.status = "error";
					oauthData.error = e.getMessage();
				}

				// If parsing failed, json stays null and the error set above is reported.
				if (json != null) try {
					oauthData.status = json.getString("status");
					// On success, the token comes from access_token or else oauth_token, and
					// secret and expiry are optional. provider, state and data are required; a
					// missing one throws into the catch below and turns the result into an error.
					if (oauthData.status.contains("success")) {
						oauthData.provider = json.getString("provider");
						oauthData.state = json.getString("state");
						JSONObject data = json.getJSONObject("data");
						if (data.has("access_token")) {
							oauthData.token = data.getString("access_token");
						} else if (data.has("oauth_token")) {
							oauthData.token = data.getString("oauth_token");
						}
						if (data.has("oauth_token_secret")) {
							oauthData.secret = data.getString("oauth_token_secret");
						}
						if (data.has("expires_in")) {
							oauthData.expires_in = data.getString("expires_in");
						}
					}
					// For an error status, the error text comes from the message key.
					if (oauthData.status.contains("error")){
						oauthData.error = json.getString("message");
					}
				} catch (JSONException e) {
					oauthData.status = "error";
					oauthData.error = e.getMessage();
				}
				
				// Returning true stops the WebView from loading the marker URL. onPause then sees
				// a null callback.
				if (callback != null) {
					callback.onFinished(oauthData);
				}
				callback = null;
				UIMoAuthActivity.this.finish();
				return true;
			}
			// Any other URL loads normally in the WebView.
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load failure ends the flow as an error carrying the WebView's description.
			oauthData.status = "error";
			oauthData.error = description;
			// The dialog is dismissed before finishing so it does not outlive the activity.
			loadingDialog.dismiss();
			if (callback != null) {
				callback.onFinished(oauthData);
			}
			callback = null;
			UIMoAuthActivity.this.finish();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The dialog is shown at each page start and hidden at each finish, which covers
			// redirects between pages.
			loadingDialog.show();
		}
			
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadingDialog.dismiss();
		}
		
	}
	
}
