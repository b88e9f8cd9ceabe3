/*
 * Checks what entryPointClicked does in three states of one SdkRun, taken in order. With no
 * network it shows a "No connection" dialog, which closes once the network comes back and a
 * connectivity broadcast arrives. Before JS has reported initialization it shows a "Loading…"
 * dialog, which the bundle's onInitialized call closes. After that the click goes to JS as a
 * USEntryPointClicked event that carries the URL.
 */
package com.zenbevio.unitysocial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.JavaScriptSide;
import com.zenbevio.unitysocial.modules.USDelegateModule;

import example.sdkvendor.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryPointTest {
    @Test
    public void clickShowsNoConnectionThenLoadingDialogAndSendsTheUrlOnceReady() throws Exception {
        SdkRun run = new SdkRun(GameServer.start(false), null);
        Context app = run.activity.getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is saved here so it can be restored later; setting null below
        // makes the device look offline to the SDK.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        run.social.initialize(run.activity, "test-client", null);

        run.social.entryPointClicked("heyplay://feed");
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(offline).getTitle().toString());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The test expects the offline dialog to close only after this broadcast and a main-looper
        // idle; changing the shadow alone is not enough.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkRun.idle();
        assertFalse(offline.isShowing());

        run.social.entryPointClicked("heyplay://feed");
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Loading…", shadowOf(loading).getMessage().toString());
        // attachToWindow starts the React context, and the test waits for it before it plays the
        // bundle's onInitialized call by hand.
        run.social.attachToWindow();
        SdkRun.waitFor(() -> JavaScriptSide.currentContext() != null);
        ((USDelegateModule) SdkRun.module("USDelegateManager")).onInitialized();
        SdkRun.idle();
        assertFalse(loading.isShowing());

        // The calls made so far are cleared, so the assertion below sees only what the third click
        // sent.
        JavaScriptSide.clearCalls();
        run.social.entryPointClicked("heyplay://feed");
        assertTrue(SdkRun.js(), SdkRun.js().contains("emit(\"USEntryPointClicked\", {\"url\":\"heyplay://feed\"})"));
    }
}
