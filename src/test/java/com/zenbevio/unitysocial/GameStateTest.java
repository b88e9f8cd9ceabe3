/*
 * Checks two routes for game state. Values set before start-up (colour theme, flags and tags) must
 * appear in the launch properties that JS gets, and "$android" is appended after the game's own
 * tags. Calls made after JS is initialized are emitted as events in call order. Session and
 * Unity-message events use RCTNativeAppEventEmitter, and the rest use RCTDeviceEventEmitter.
 * Entry-point state starts as an empty imageURL with notificationCount 0, and setEntryPointState
 * replaces that map rather than merging into it.
 */
package com.zenbevio.unitysocial;

import android.os.Bundle;

import com.facebook.react.JavaScriptSide;
import com.zenbevio.unitysocial.modules.USDelegateModule;

import example.sdkvendor.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
    @Test
    public void gameStateReachesJsAsEventsAndLaunchOptions() throws Exception {
        SdkRun run = new SdkRun(GameServer.start(false), null);
        UnitySocial s = run.social;
        Bundle b = new Bundle();
        b.putString("primary", "#ff0000");
        s.setColorTheme(b);
        s.setFlags(new String[]{"beta"});
        s.addTags(new String[]{"vip"});
        // These setters run before begin, so their values must show up inside the launch
        // properties rather than as separate emitted events.
        run.begin();
        ((USDelegateModule) SdkRun.module("USDelegateManager")).onInitialized();
        SdkRun.idle();
        String js = SdkRun.js();
        assertTrue(js, js.contains("\"colorTheme\":{\"primary\":\"#ff0000\"}"));
        assertTrue(js, js.contains("\"flags\":[\"beta\"]"));
        assertTrue(js, js.contains("\"userTags\":[\"vip\",\"$android\"]"));
        // The TreeMap sorts the keys, so the string comparison does not depend on the iteration
        // order of the returned map.
        assertEquals("{imageURL=, notificationCount=0}", new TreeMap<>(s.getEntryPointState()).toString());
        Map<String, Object> state = Collections.<String, Object>singletonMap("notificationCount", 3);
        s.setEntryPointState(state);
        // Equality with the one-key map shows that the earlier imageURL entry was dropped, not
        // kept alongside the new count.
        assertEquals(state, s.getEntryPointState());

        // The launch calls are cleared here, so the final assertEquals compares only the events
        // from the calls below, in the order they were made.
        JavaScriptSide.clearCalls();
        s.startSession();
        b = new Bundle();
        b.putInt("score", 7);
        s.endSession(b);
        s.addTags(new String[]{"pro"});
        s.removeTags(new String[]{"vip"});
        s.hideNotifications();
        s.showNotifications();
        s.enableEntryPointUpdates(64);
        s.disableEntryPointUpdates();
        // unityMessageReceived is reached through reflection with setAccessible, and the test
        // passes it a method name and data, which come back as methodName and data.
        Method m = s.getClass().getDeclaredMethod("unityMessageReceived", String.class, String.class);
        m.setAccessible(true);
        m.invoke(s, "Shop", "open");
        // In the expected output, hideNotifications emits an empty position and showNotifications
        // emits top 0 and left 0. enableEntryPointUpdates(64) sends size 64 with pixelRatio 1
        // under this test's density, and disabling sends an empty settings map.
        assertEquals("[RCTNativeAppEventEmitter.emit(\"USSessionStart\", null),"
                + " RCTNativeAppEventEmitter.emit(\"USSessionEnd\", {\"score\":7}),"
                + " RCTDeviceEventEmitter.emit(\"USUserTagsAdded\", [\"pro\"]),"
                + " RCTDeviceEventEmitter.emit(\"USUserTagsRemoved\", [\"vip\"]),"
                + " RCTDeviceEventEmitter.emit(\"USNotificationActorPositionUpdated\", {}),"
                + " RCTDeviceEventEmitter.emit(\"USNotificationActorPositionUpdated\", {\"top\":0,\"left\":0}),"
                + " RCTDeviceEventEmitter.emit(\"USEntryPointSettingsUpdated\", {\"pixelRatio\":1,\"size\":64}),"
                + " RCTDeviceEventEmitter.emit(\"USEntryPointSettingsUpdated\", {}),"
                + " RCTNativeAppEventEmitter.emit(\"USUnityMessageReceived\", {\"methodName\":\"Shop\",\"data\":\"open\"})]",
                SdkRun.js());
    }
}
