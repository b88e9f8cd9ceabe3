/*
 * Robolectric tests for two activities. DeepLinkingActivity forwards a VIEW intent's data to
 * UnityPlayer, using object and method names read from the app's meta-data. UIMoAuthActivity loads
 * an OAuth URL in a WebView and reads the result from the redirect's "oauthio" fragment, reporting
 * it to its callback exactly once. The login and redirect helpers open the OAuth screen from a
 * plain activity and push a redirect URL straight into the WebView client. Each callback result is
 * flattened into the results list so it can be compared as a string.
 */
package com.rendaro.uim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.rendaro.uim.deeplink.DeepLinkingActivity;
import com.rendaro.uim.uimwebview.OAuthData;
import com.rendaro.uim.uimwebview.UIMoAuthActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UimTest {
    @Test
    public void viewIntentSendsTheUrlToTheUnityDelegate() {
        // Puts the delegate object and method names into the application's meta-data and installs
        // that package info through the shadow package manager.
        ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        app.metaData = new Bundle();
        app.metaData.putString("delegateObject", "Links");
        app.metaData.putString("deeplinkMethod", "OnLink");
        PackageInfo info = new PackageInfo();
        info.packageName = app.packageName;
        info.applicationInfo = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A VIEW intent with no data must send no message.
        Robolectric.buildActivity(DeepLinkingActivity.class, new Intent(Intent.ACTION_VIEW)).setup();
        assertEquals(0, UnityPlayer.receivedMessages().size());
        Robolectric.buildActivity(DeepLinkingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://invite?c=4"))).setup();
        // The message carries the object name, the method name and the full link, in that order.
        assertArrayEquals(new String[]{"Links", "OnLink", "game://invite?c=4"}, UnityPlayer.receivedMessages().get(0));
    }

    /**
     * One entry per callback call, holding status, provider, state, token, secret, expires_in and
     * error.
     */
    private final List<String> results = new ArrayList<>();

    private ActivityController<UIMoAuthActivity> login(String url) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UIMoAuthActivity.show(game, url, false, (OAuthData d) -> results.add(
                Arrays.asList(d.status, d.provider, d.state, d.token, d.secret, d.expires_in, d.error).toString()));
        // show starts the OAuth activity from the game; the test takes that started intent and
        // builds the activity from it.
        return Robolectric.buildActivity(UIMoAuthActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    private boolean redirect(ActivityController<UIMoAuthActivity> c, String json) throws Exception {
        WebView web = c.get().findViewById(R.id.webview);
        // Returns whether the client intercepts the URL; the JSON is URL-encoded after "oauthio="
        // in the fragment.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://cb.example/done?from=app#oauthio=" + URLEncoder.encode(json, "UTF-8"));
    }

    @Test
    public void oauthRedirectGivesTheTokenToTheCallback() throws Exception {
        ActivityController<UIMoAuthActivity> c = login("https://oauth.example/auth/x");
        assertEquals("https://oauth.example/auth/x", shadowOf((WebView) c.get().findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(redirect(c, "{\"status\":\"success\",\"provider\":\"x\",\"state\":\"s\",\"data\":"
                + "{\"oauth_token\":\"t\",\"oauth_token_secret\":\"k\",\"expires_in\":\"60\"}}"));
        assertTrue(c.get().isFinishing());
        // The values under data.oauth_token, oauth_token_secret and expires_in fill token, secret
        // and expires_in, with no error.
        assertEquals("[[success, x, s, t, k, 60, null]]", results.toString());
    }

    @Test
    public void aLoginLeftAndResumedOrWithABadFragmentReportsOnce() throws Exception {
        ActivityController<UIMoAuthActivity> c = login("https://oauth.example/auth/x");
        // Leaving and returning mid-login must not report anything, since only one result follows
        // the redirect.
        c.pause().resume();
        // Without oauth_token, access_token supplies the token, and secret and expires_in stay
        // null.
        assertTrue(redirect(c, "{\"status\":\"success\",\"provider\":\"x\",\"state\":\"s\",\"data\":{\"access_token\":\"t\"}}"));
        assertEquals("[[success, x, s, t, null, null, null]]", results.toString());
        // An unparseable fragment is still intercepted and reported as an error, leaving the other
        // fields null.
        assertTrue(redirect(login("https://oauth.example/auth/x"), "not json"));
        assertEquals(2, results.size());
        assertTrue(results.get(1), results.get(1).startsWith("[error, null, null, null, null, null, "));
    }

    @Test
    public void oauthErrorsCancelAndLogoutAreReported() throws Exception {
        assertTrue(redirect(login("https://o.example/"), "{\"status\":\"error\",\"message\":\"denied\"}"));
        ActivityController<UIMoAuthActivity> back = login("https://o.example/");
        // Back followed by pause reports "canceled" as both status and error.
        back.get().onBackPressed();
        back.pause();
        ActivityController<UIMoAuthActivity> c = login("https://o.example/");
        WebView web = c.get().findViewById(R.id.webview);
        // A load error finishes the activity and reports the error's description.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "https://o.example/");
        assertTrue(c.get().isFinishing());
        c.pause();
        assertEquals("[[error, null, null, null, null, null, denied], [canceled, null, null, null, null, null, canceled], "
                + "[error, null, null, null, null, null, host lookup]]", results.toString());
        // A further error after the result was reported adds nothing.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "again", "https://o.example/");
        assertEquals(3, results.size());
        // logout must clear the WebView cookies.
        CookieManager.getInstance().setCookie("https://o.example/", "a=b");
        UIMoAuthActivity.logout(c.get());
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}
