package com.zenbevio.unitysocial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Test
    public void startUpMountsTheOverlayAndFlowsQueuedEventsOnceJsIsInitialized() throws Exception {
        SdkRun run = SdkRun.ready();

        assertEquals(Arrays.asList(true), run.initialized);
        String js = SdkRun.js();
        assertTrue(js, js.startsWith("[AppRegistry.runApplication(\"UnitySocialUI\", {\"rootTag\":1,\"initialProps\":{"));
        assertTrue(js, js.contains("\"clientID\":\"test-client\""));
        assertTrue(js, js.contains("RCTDeviceEventEmitter.emit(\"USUserTagsAdded\", [\"$android\"])"));
    }
}
