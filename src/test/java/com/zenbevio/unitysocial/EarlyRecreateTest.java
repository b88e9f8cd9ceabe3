/*
 * Checks that a game activity created before the bundle has loaded leaves the SDK not ready and
 * shows no dialog.
 */
package com.zenbevio.unitysocial;

import com.unity3d.player.UnityPlayerActivity;

import example.sdkvendor.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EarlyRecreateTest {
    @Test
    public void aGameActivityRecreatedBeforeTheBundleLoadsWaitsForReact() throws Exception {
        GameServer server = GameServer.start(false);
        server.stop(); // the manifest does not come
        SdkRun run = new SdkRun(server, null);
        run.social.initialize(run.activity, "test-client");
        run.social.attachToWindow();
        // A second game activity starts while the SDK is still waiting for the manifest.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup().visible();
        SdkRun.idle();
        // The SDK must stay not ready without raising any dialog.
        assertFalse(run.social.isReady());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
