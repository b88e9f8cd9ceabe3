/*
 * Runs the social SDK end to end under Robolectric against a local game server. It creates the
 * instance for a Unity activity, sets the listener and manifest server, initializes and attaches
 * it, then waits for a JavaScript context to appear. After that it calls the delegate's
 * initialization callback, sends tags, a session and a generic message, and prints the recorded JS
 * calls, the analytics bodies the server received and the cached bundle files. Every wait is a
 * polling loop with a deadline that pumps the main looper, because background work posts its
 * results there.
 */
package com.zenbevio.unitysocial;

import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.JavaScriptSide;
import com.unity3d.player.UnityPlayerActivity;
import com.zenbevio.unitysocial.modules.USDelegateModule;
import com.zenbevio.unitysocial.pushnotification.PushNotificationOptions;

import example.sdkvendor.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part of a HeyPlay start: create, initialize and attach the SDK, play the bundle's first JS call,
 * then send game state both ways and print what came back.
 * Run with: mvn -B test -Dtest=UnitySocialExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnitySocialExample {
    public static class GameListener extends UnitySocial.Listener {
        @Override
        public void initialized(boolean successful) {
            System.out.println("listener: initialized(" + successful + ")");
        }

        /**
         * Declared for the rewardGranted event with a parameter; later in the test a rewardGranted
         * message with a JSON payload is sent through the delegate module.
         */
        @BridgeHandler(eventName = "rewardGranted", hasParameters = true)
        public boolean onRewardGranted(JSONObject reward) {
            System.out.println("listener: rewardGranted " + reward);
            return true;
        }
    }

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start(false);
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().visible().get();

        UnitySocial social = UnitySocial.createInstance(activity);
        System.out.println("implementation: " + social.getClass().getName());

        social.setListener(new GameListener());
        social.setManifestServer(server.getManifestUrl());
        social.initialize(activity, "example-client", PushNotificationOptions.builder().setEnabled(true).build());
        social.attachToWindow();

        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds in 50 ms steps; if no context appears, the loop simply ends
        // and the module lookup below runs anyway.
        while (JavaScriptSide.currentContext() == null && System.currentTimeMillis() < deadline) {
            idle(50);
        }
        idle(50);
        USDelegateModule delegate = (USDelegateModule) JavaScriptSide.nativeModule("USDelegateManager");
        // Invokes the delegate's initialization callback directly instead of waiting for the
        // bundle to make this call.
        delegate.onInitialized();
        idle(50);

        social.addTags(new String[]{"vip"});
        social.startSession();
        social.entryPointClicked("heyplay://feed");
        Bundle results = new Bundle();
        results.putInt("score", 1200);
        social.endSession(results);
        // The message body is the event name, an @, then the JSON payload, here a reward of 50
        // coins.
        delegate.unitySendMessage("UnitySocialReceivedGenericMessage", "rewardGranted@{\"coins\":50}");
        idle(50);

        System.out.println("JS side received:");
        for (JavaScriptSide.Call call : JavaScriptSide.calls()) {
            System.out.println("  " + call);
        }

        deadline = System.currentTimeMillis() + 15000;
        // Waits up to 15 seconds, checking every 200 ms, until at least two bodies have been
        // posted to /events.
        while (server.getReceived("/events").size() < 2 && System.currentTimeMillis() < deadline) {
            idle(200);
        }
        System.out.println("analytics server received:");
        for (String body : server.getReceived("/events")) {
            System.out.println("  " + body);
        }

        System.out.println("cached bundle:");
        printFiles(new File(activity.getFilesDir(), "unitysocial"), "  ");
        server.stop();
    }

    /**
     * Runs the main looper's queued tasks, sleeps so background threads can progress, then runs
     * whatever those threads posted in the meantime.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints a directory tree sorted by path, marking directories with a slash and files with
     * their size; a missing or unlistable directory prints nothing, because listFiles returns null
     * for it.
     */
    private static void printFiles(File dir, String indent) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
            if (file.isDirectory()) {
                printFiles(file, indent + "  ");
            }
        }
    }
}
