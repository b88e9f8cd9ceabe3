/*
 * Passes deep-link URLs to the Unity side. The activity handles both the intent that launched it
 * and any later intent delivered to the running instance. For a VIEW intent with a data URI, it
 * reads a target object name and method name from the app's manifest meta-data and sends the full
 * URI string to that method through UnitySendMessage.
 */
package com.rendaro.uim.deeplink;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

public class DeepLinkingActivity extends UnityPlayerActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	    // onCreate covers a launch by a link, and onNewIntent covers links that arrive while the
	    // activity already exists.
	    handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    handleIntent(intent);
	}
	
	protected void handleIntent(Intent intent) {
	    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	        String url = intent.getDataString();
	        
	        if (url != null) {
	            try {
	            	// The "delegateObject" and "deeplinkMethod" meta-data keys name the receiving
	            	// Unity object and method; any exception here, including a failed package
	            	// lookup, is only logged and the link is dropped.
	            	ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	                Bundle bundle = app.metaData;
	                UnityPlayer.UnitySendMessage(bundle.getString("delegateObject"), bundle.getString("deeplinkMethod"), url);
	            } catch (Exception e) {
	            	Log.e(DeepLinkingActivity.class.getSimpleName(), Arrays.toString(e.getStackTrace()));
	            }
	        }
	    }
	}
	
}
