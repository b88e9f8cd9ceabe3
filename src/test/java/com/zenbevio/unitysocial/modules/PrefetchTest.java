/*
 * Checks USPrefetch. downloadBundle fetches the manifest and its files into "<directory>/new" and
 * resolves with a bundle id. With no directory given and the game activity destroyed, it resolves
 * with the location under the app's files directory. loadBundleAndInstall with caching enabled
 * installs into "<directory>/current" from the cached manifest after the server has stopped. A
 * download with one manifest retry against the stopped server rejects with a message that names
 * the URL.
 */
package com.zenbevio.unitysocial.modules;

import android.app.Instrumentation;

import com.facebook.react.bridge.JavaOnlyMap;
import com.zenbevio.unitysocial.SdkRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PrefetchTest {
    @Test
    public void bundleDownloadedThenInstalledFromCacheAndErrorsRejected() throws Exception {
        SdkRun run = SdkRun.ready();
        USPrefetchModule prefetch = SdkRun.module("USPrefetch");
        String dir = run.activity.getCacheDir() + "/pf", url = run.server.getManifestUrl();
        SdkRun.Answer a = new SdkRun.Answer();
        prefetch.downloadBundle(JavaOnlyMap.of("manifestURL", url, "directory", dir, "headers", JavaOnlyMap.of("x-a", "1")), a);
        // The promise payload holds the bundle id, and the files themselves land under "new"
        // inside the given directory.
        assertTrue(a.await()[1].toString(), a.value[1].toString().contains("\"id\":\"bundle-"));
        assertTrue(new File(dir, "new/fonts/unity.ttf").isFile());

        // with the game activity gone, the default directory stays in the app's files
        new Instrumentation().callActivityOnDestroy(run.activity);
        a = new SdkRun.Answer();
        prefetch.downloadBundle(JavaOnlyMap.of("manifestURL", url), a);
        // The "l" field reports the install location; here it is "unitysocial/prefetch/current"
        // under the files directory.
        assertTrue(a.await()[1].toString(), a.value[1].toString().contains("\"l\":\"" + run.activity.getFilesDir() + "/unitysocial/prefetch/current\""));

        run.server.stop(); // the install must come from the cached manifest
        a = new SdkRun.Answer();
        // The same directory as the first download is used, so the cached manifest from that
        // download is found here.
        prefetch.loadBundleAndInstall(JavaOnlyMap.of("manifestURL", url, "directory", dir, "cachingEnabled", true), a);
        assertTrue(a.await()[1].toString(), a.value[1].toString().contains("\"l\":\"" + dir + "/current\""));
        assertTrue(new File(dir, "current/data/strings.json").isFile());

        a = new SdkRun.Answer();
        // The server is already stopped, so after one retry the download rejects with the manifest
        // URL in the message.
        prefetch.downloadBundle(JavaOnlyMap.of("manifestURL", url, "directory", dir, "manifestRetries", 1), a);
        assertArrayEquals(new Object[]{"reject", "Failed to download manifest from " + url}, a.await());
    }
}
