/*
 * Checks a full start through SdkRun.ready. The listener must report success exactly once. The
 * first JS call must mount "UnitySocialUI" at root tag 1 with the client id in its initial props,
 * and the "$android" tag event must be delivered. The prefetch cache on disk must hold the
 * manifest and a non-empty main.js. The overlay dialog must be showing with an
 * OverlayReactRootView under its content. Every sdk_enabled event the server receives must carry
 * the client id.
 */
package com.zenbevio.unitysocial;

import android.app.Dialog;

import com.zenbevio.unitysocial.views.hostsupport.OverlayReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Test
    public void startUpMountsTheOverlayAndFlowsQueuedEventsOnceJsIsInitialized() throws Exception {
        SdkRun run = SdkRun.ready();

        // Comparing with a one-element list also checks that initialized was called only once.
        assertEquals(Arrays.asList(true), run.initialized);
        String js = SdkRun.js();
        assertTrue(js, js.startsWith("[AppRegistry.runApplication(\"UnitySocialUI\", {\"rootTag\":1,\"initialProps\":{"));
        assertTrue(js, js.contains("\"clientID\":\"test-client\""));
        assertTrue(js, js.contains("RCTDeviceEventEmitter.emit(\"USUserTagsAdded\", [\"$android\"])"));

        File current = new File(run.activity.getFilesDir(), "unitysocial/prefetch/current");
        assertTrue(new File(current, "cached_manifest.json").isFile());
        assertTrue(new File(current, "static/main.js").length() > 0);
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        assertTrue(overlay.findViewById(android.R.id.content).findViewWithTag("unity-social-react-root-view")
                instanceof OverlayReactRootView);
        // The server receives events asynchronously, so the test polls for sdk_enabled first and
        // then checks every matching body for the client id.
        SdkRun.waitFor(() -> run.server.getReceived("/events").toString().contains("\"event_name\":\"sdk_enabled\""));
        for (String body : run.server.getReceived("/events")) {
            assertTrue(body, !body.contains("sdk_enabled") || body.contains("\"client_id\":\"test-client\""));
        }
    }
}
