/*
 * Checks that when one listed bundle file cannot be downloaded, the SDK reports that it is not
 * initialized and posts an sdk_disabled event.
 */
package com.zenbevio.unitysocial;

import example.sdkvendor.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AssetFailureTest {
    @Rule
    public TemporaryFolder bundle = new TemporaryFolder();

    @Test
    public void assetThatCannotBeDownloadedDisablesTheSdk() throws Exception {
        Files.copy(new File("stubs/example/sdkvendor/bundle/main.js").toPath(), bundle.getRoot().toPath().resolve("main.js"));
        bundle.newFile("gone%41.json"); // listed as is, but the server decodes the path and answers 404
        System.setProperty(GameServer.BUNDLE_DIR_PROPERTY, bundle.getRoot().getPath());
        // Starts the local game server serving the temporary bundle, then runs the SDK against it.
        SdkRun run = new SdkRun(GameServer.start(false), null).begin();

        // initialized collects each initialization result; exactly one false is expected.
        assertEquals(Arrays.asList(false), run.initialized);
        // The event is posted asynchronously, so the test polls what the server received on
        // /events.
        SdkRun.waitFor(() -> run.server.getReceived("/events").toString().contains("\"event_name\":\"sdk_disabled\""));
    }
}
