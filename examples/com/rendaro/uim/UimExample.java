/*
 * Drives the plugin's Android side in one Robolectric test and prints what each step produced: it
 * puts deep-link metadata on the app, opens a deep link, runs an OAuth login through the login
 * activity's WebView, and finishes with a logout. The steps must run in this order. The metadata
 * has to be in place before the deep-link activity is built. The login activity can only be built
 * after show() has recorded its start intent on the game activity.
 */
package com.rendaro.uim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.rendaro.uim.deeplink.DeepLinkingActivity;
import com.rendaro.uim.uimwebview.AndroidOAuthCallback;
import com.rendaro.uim.uimwebview.OAuthData;
import com.rendaro.uim.uimwebview.UIMoAuthActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.Arrays;

/**
 * The game's part of the UIM plugin: a deep link into the game, then an OAuth login and a logout.
 * Run with: mvn -B test -Dtest=UimExample
 */
@RunWith(RobolectricTestRunner.class)
public class UimExample {
    @Test
    public void run() throws Exception {
        // 1. The game's manifest names the Unity object and method that receive deep links.
        ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        app.metaData = new Bundle();
        app.metaData.putString("delegateObject", "DeepLinkReceiver");
        app.metaData.putString("deeplinkMethod", "OnDeepLink");
        // Registers the package with Robolectric's package manager, so PackageManager lookups for
        // this package name return the ApplicationInfo that carries the metadata set above.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo(app));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://invite?code=42"));
        Robolectric.buildActivity(DeepLinkingActivity.class, view).setup();
        for (String[] message : UnityPlayer.receivedMessages()) {
            System.out.println("Unity side received: " + Arrays.toString(message));
        }

        // 2. OAuth login in a WebView.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UIMoAuthActivity.show(game, "https://oauth.provider.example/auth/github", false, new AndroidOAuthCallback() {
            @Override
            public void onFinished(OAuthData data) {
                System.out.println("OAuth callback: status=" + data.status + " provider=" + data.provider
                        + " state=" + data.state + " token=" + data.token + " secret=" + data.secret
                        + " expires_in=" + data.expires_in + " error=" + data.error);
            }
        });
        // Robolectric records started activities instead of launching them, so the test takes the
        // recorded intent and builds the login activity from it by hand.
        Intent started = Shadows.shadowOf(game).getNextStartedActivity();
        UIMoAuthActivity login = Robolectric.buildActivity(UIMoAuthActivity.class, started).setup().get();
        WebView webView = (WebView) login.findViewById(R.id.webview);
        ShadowWebView shadowWebView = Shadows.shadowOf(webView);
        System.out.println("WebView loaded: " + shadowWebView.getLastLoadedUrl());

        String payload = "{\"status\":\"success\",\"provider\":\"github\",\"state\":\"xyz\","
                + "\"data\":{\"access_token\":\"gho_123\",\"expires_in\":\"3600\"}}";
        // The provider result travels in the URL fragment under the oauthio key, URL-encoded so
        // the JSON's quotes and braces form a single fragment value.
        String redirect = "https://oauth.provider.example/callback#oauthio=" + URLEncoder.encode(payload, "UTF-8");
        // The shadow WebView does not navigate by itself, so the client's override hook is called
        // directly with the redirect URL. The printout then shows whether the hook consumed the
        // URL and whether the activity began finishing.
        boolean handled = shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        System.out.println("Redirect handled by the plugin: " + handled + ", activity finishing: " + login.isFinishing());

        UIMoAuthActivity.logout(game);
        System.out.println("Logged out; cookies left: " + android.webkit.CookieManager.getInstance().hasCookies());
    }

    /**
     * Wraps the edited ApplicationInfo in a PackageInfo with the same package name, the form that
     * installPackage takes.
     */
    private static android.content.pm.PackageInfo packageInfo(ApplicationInfo app) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = app.packageName;
        info.applicationInfo = app;
        return info;
    }
}
