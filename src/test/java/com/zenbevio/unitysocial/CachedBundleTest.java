/*
 * Checks that start first uses a manifest cached on disk, then emits USBundleRefreshed once the
 * server's newer manifest arrives.
 */
package com.zenbevio.unitysocial;

import com.zenbevio.unitysocial.modules.USDelegateModule;

import example.sdkvendor.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CachedBundleTest {
    @Test
    public void startUsesTheCachedManifestThenSendsTheRefreshedBundle() throws Exception {
        SdkRun run = new SdkRun(GameServer.start(false), null);
        String url = run.server.getManifestUrl();
        JSONObject cached = new JSONObject(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
        // The cached copy gets version 0.9.0 and the server's manifest URL under __sourceURL, so
        // it can be told apart from the served 1.0.0.
        cached.put("v", "0.9.0").put("__sourceURL", url);
        File file = new File(run.activity.getFilesDir(), "unitysocial/prefetch/current/cached_manifest.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), cached.toString().getBytes("UTF-8"));

        run.begin();
        ((USDelegateModule) SdkRun.module("USDelegateManager")).onInitialized();
        SdkRun.waitFor(() -> SdkRun.js().contains("USBundleRefreshed"));
        String js = SdkRun.js();
        int refreshed = js.indexOf("emit(\"USBundleRefreshed\"");
        // Everything logged before the refresh event saw the cached 0.9.0, and the event itself
        // carries 1.0.0.
        assertTrue(js, js.substring(0, refreshed).contains("\"v\":\"0.9.0\""));
        assertTrue(js, js.substring(refreshed).contains("\"v\":\"1.0.0\""));
    }
}
