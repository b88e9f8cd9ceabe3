/*
 * Checks analytics through USAnalytics. A tracked event is posted to the server's /events path
 * with an event_count, registered super properties, the client id and the alias as distinct_id.
 * alias and updateProfile go to /alias and /profile. With the server URL cleared, a tracked event
 * is not posted, and it is sent once the URL is set again; later events carry counts that continue
 * from it.
 */
package com.zenbevio.unitysocial.modules;

import com.facebook.react.bridge.JavaOnlyMap;
import com.zenbevio.unitysocial.SdkRun;
import com.zenbevio.unitysocial.data.AnalyticsClient;

import example.sdkvendor.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Joins the bodies that contain tap events, leaving out sdk_enabled and other events, so the
     * checks on counts match only taps.
     */
    static String taps(GameServer server) {
        StringBuilder sb = new StringBuilder();
        for (String body : server.getReceived("/events")) {
            if (body.contains("\"event_name\":\"tap\"")) sb.append(body);
        }
        return sb.toString();
    }

    @Test
    public void eventsPostedWithCountersAndSuperPropertiesAndBufferedWithoutServer() throws Exception {
        GameServer server = SdkRun.ready().server;
        USAnalyticsModule js = SdkRun.module("USAnalytics");
        js.registerSuperProperties(JavaOnlyMap.of("level", "gold"));
        js.alias("player-7");
        js.updateProfile(JavaOnlyMap.of("name", "Ann"));
        js.trackEvent("tap", JavaOnlyMap.of("x", "y"));
        SdkRun.waitFor(() -> !taps(server).isEmpty());
        assertTrue(server.getReceived("/events").toString().contains("\"event_name\":\"sdk_enabled\""));
        String tap = taps(server);
        // event_count 1 shows this is the first tap; the other fields come from the super
        // property, the client id and the alias set above.
        for (String s : new String[]{"\"event_count\":1", "\"x\":\"y\"", "\"level\":\"gold\"", "\"client_id\":\"test-client\"", "\"distinct_id\":\"player-7\""}) {
            assertTrue(tap, tap.contains(s));
        }
        assertTrue(server.getReceived("/alias").get(0).contains("\"new_id\":\"player-7\""));
        assertTrue(server.getReceived("/profile").get(0).contains("\"name\":\"Ann\""));

        AnalyticsClient.getInstance().setServerUrl(null);
        js.setFlushInterval(0); // retried at once while no server is set, without using up the worker
        js.trackEvent("tap", JavaOnlyMap.of());
        // The worker gets 300 ms; event 2 must still be missing because no server URL is set.
        Thread.sleep(300);
        assertFalse(taps(server).contains("\"event_count\":2"));
        AnalyticsClient.getInstance().setServerUrl(server.getAnalyticsUrl());
        // Event 2 arrives only after the URL is restored, which shows it was held rather than
        // dropped.
        SdkRun.waitFor(() -> taps(server).contains("\"event_count\":2"));
        js.trackEvent("tap", JavaOnlyMap.of());
        // A third event with count 3 shows the worker still runs and the counter keeps going after
        // the retries.
        SdkRun.waitFor(() -> taps(server).contains("\"event_count\":3"));
    }
}
