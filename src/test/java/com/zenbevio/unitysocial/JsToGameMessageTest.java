/*
 * Checks how messages from JS reach the game's listener. A UnitySocialReceivedGenericMessage of
 * the form "name@json" goes to the method whose BridgeHandler eventName matches. That method gets
 * the JSON parsed into a JSONObject when hasParameters is set, and no argument otherwise. Other
 * message names go straight to unitySendMessage. The expected list shows that a handler returning
 * false, or JSON that cannot be parsed, also lets the raw message through to unitySendMessage.
 */
package com.zenbevio.unitysocial;

import com.zenbevio.unitysocial.modules.USDelegateModule;

import example.sdkvendor.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JsToGameMessageTest {
    /**
     * Static, so every handler and unitySendMessage append to one list in the order they were
     * called; the list is compared as a whole at the end.
     */
    static final List<String> got = new ArrayList<>();

    public static class Game extends UnitySocial.Listener {
        @BridgeHandler(eventName = "reward", hasParameters = true)
        public boolean reward(JSONObject o) {
            got.add("reward " + o);
            return true;
        }

        @BridgeHandler(eventName = "ping")
        public boolean ping() {
            got.add("ping");
            return true;
        }

        @BridgeHandler(eventName = "seen", hasParameters = true)
        public boolean seen(JSONObject o) {
            got.add("seen " + o);
            // Returning false is what makes the expected list contain this message twice: once
            // here, then raw through unitySendMessage.
            return false;
        }

        void unitySendMessage(String method, String data) {
            got.add(method + ": " + data);
        }
    }

    @Test
    public void jsMessagesReachTheGamesHandlers() throws Exception {
        new SdkRun(GameServer.start(false), new Game()).begin();
        USDelegateModule d = SdkRun.module("USDelegateManager");
        String g = "UnitySocialReceivedGenericMessage";
        d.unitySendMessage(g, "reward@{\"coins\":50}");
        d.unitySendMessage("OnFriends", "[1]");
        d.unitySendMessage(g, "ping@");
        d.unitySendMessage(g, "seen@{\"id\":2}");
        // "{coins" cannot be parsed, so reward is never called and only the raw "reward@{coins"
        // arrives.
        d.unitySendMessage(g, "reward@{coins");
        SdkRun.idle();
        assertEquals("[reward {\"coins\":50}, OnFriends: [1], ping, seen {\"id\":2}, " + g + ": seen@{\"id\":2}, "
                + g + ": reward@{coins]", got.toString());
    }
}
