/*
 * Drives the USBridgeManager module through reload, reload with a new manifest, deinitialize and
 * recover. It counts JavaScript runs as occurrences of "AppRegistry.runApplication" in the JS
 * side's log.
 */
package com.zenbevio.unitysocial;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.zenbevio.unitysocial.communication.BundleManager;
import com.zenbevio.unitysocial.modules.USBridgeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BridgeControlTest {
    static void awaitRuns(int n) throws Exception {
        // n occurrences split the log into n + 1 parts.
        SdkRun.waitFor(() -> SdkRun.js().split("AppRegistry.runApplication").length - 1 == n);
    }

    @Test
    public void jsReloadsDeinitializesAndRecoversTheSdk() throws Exception {
        SdkRun run = SdkRun.ready();
        ReactContext first = JavaScriptSide.currentContext();
        USBridgeModule bridge = SdkRun.module("USBridgeManager");
        // A reload must run the app a second time in a new React context.
        bridge.reload();
        awaitRuns(2);
        assertNotSame(first, JavaScriptSide.currentContext());

        // JS passes back the bundle details it got, naming another main bundle
        JavaOnlyMap details = (JavaOnlyMap) ((ReadableMap) JavaScriptSide.calls().get(0).args[1])
                .getMap("initialProps").getMap("bundle_details");
        // Reuses the bundle details JS received, renaming the id to b2 and pointing the main
        // bundle at another file.
        details.putString("id", "b2");
        details.putString("m", run.server.getBaseUrl() + "data/strings.json");
        bridge.reloadWithManifest(details);
        awaitRuns(3);
        // "l" holds the local directory the reloaded bundle was written to.
        String dir = details.getString("l");
        assertTrue(new String(Files.readAllBytes(Paths.get(dir, "static/main.js"))).contains("hello"));
        String js = SdkRun.js();
        // The latest run's props must carry the new id.
        assertTrue(js, js.substring(js.lastIndexOf("runApplication")).contains("\"id\":\"b2\""));
        bridge.reloadWithManifest(JavaOnlyMap.of("id", "b3")); // no main bundle: the running one stays
        SdkRun.idle();
        assertEquals(js, SdkRun.js());
        // A manager with default config given broken JSON still calls its completion, here
        // synchronously, and records a parse error.
        BundleManager manual = new BundleManager(new BundleManager.BundleConfig());
        boolean[] done = new boolean[1];
        manual.loadManifest("{", () -> done[0] = true);
        assertTrue(done[0]);
        assertTrue(manual.getErrorMessage(), manual.getErrorMessage().startsWith("Failed to parse manifest JSON"));

        // Deinitializing reports initialized false.
        bridge.deinitialize();
        SdkRun.idle();
        assertEquals(Arrays.asList(true, false), run.initialized);
        File cached = new File(dir, "cached_manifest.json");
        // Each of three recovers runs the app again while keeping the cached manifest.
        for (int i = 4; i <= 6; i++) {
            bridge.recover();
            awaitRuns(i);
        }
        assertTrue(cached.exists());
        // The fourth recover reports false instead and deletes the cached manifest.
        bridge.recover();
        SdkRun.idle();
        assertEquals(Arrays.asList(true, false, false), run.initialized);
        assertFalse(cached.exists());
    }
}
