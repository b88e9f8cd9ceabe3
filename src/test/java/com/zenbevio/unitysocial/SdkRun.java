/*
 * Starts the SDK for tests in the order a game uses: the constructor builds a visible
 * UnityPlayerActivity, creates the UnitySocial instance, installs a listener and points the SDK at
 * the server's manifest URL. begin then initializes and attaches, and polls until a React context
 * exists or initialized was reported, and ready adds the bundle's first JS call on top of begin.
 * idle and waitFor drive the main looper with short sleeps between idles, so work on background
 * threads can post back. Answer records what a native module sends back to JS, so tests can assert
 * on it.
 */
package com.zenbevio.unitysocial;

import android.os.Looper;

import com.facebook.react.JavaScriptSide;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.unity3d.player.UnityPlayerActivity;
import com.zenbevio.unitysocial.modules.USDelegateModule;
import com.zenbevio.unitysocial.pushnotification.PushNotificationOptions;

import example.sdkvendor.GameServer;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the SDK started as a Unity game starts it, against the game-server stand-in. */
public final class SdkRun {
    public final GameServer server;
    public final UnityPlayerActivity activity;
    public final UnitySocial social;
    /**
     * Filled only by the default listener; when a caller passes its own listener, this list stays
     * empty.
     */
    public final List<Boolean> initialized = new ArrayList<>();

    /** The game's first calls: createInstance, setListener and setManifestServer. */
    public SdkRun(GameServer server, UnitySocial.Listener listener) {
        this.server = server;
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().visible().get();
        social = UnitySocial.createInstance(activity);
        social.setListener(listener != null ? listener : new UnitySocial.Listener() {
            @Override
            public void initialized(boolean successful) {
                initialized.add(successful);
            }
        });
        // Pointing the SDK at the test server's manifest keeps start-up downloads local to the
        // test.
        social.setManifestServer(server.getManifestUrl());
    }

    /** initialize and attachToWindow, then waits until the React context is up (or the SDK gave up). */
    public SdkRun begin() throws Exception {
        social.initialize(activity, "test-client", PushNotificationOptions.builder().setEnabled(true).build());
        social.attachToWindow();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either condition ends the wait, so a start that fails and reports
                // initialized(false) does not run into the 20-second limit.
                return JavaScriptSide.currentContext() != null || !initialized.isEmpty();
            }
        });
        // One more idle runs the main-thread work posted after the context appeared, before the
        // caller continues.
        idle();
        return this;
    }

    /** Starts the SDK and plays the bundle's first JS call, USDelegateManager.onInitialized(). */
    public static SdkRun ready() throws Exception {
        SdkRun run = new SdkRun(GameServer.start(false), null).begin();
        ((USDelegateModule) module("USDelegateManager")).onInitialized();
        idle();
        return run;
    }

    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        return (T) JavaScriptSide.nativeModule(name);
    }

    /** The JS calls so far, as the JS side printed them. */
    public static String js() {
        return JavaScriptSide.calls().toString();
    }

    /**
     * Idles the main looper and sleeps 20 ms, three times, then idles once more; about 60 ms lets
     * background threads post results that the last idle runs.
     */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 20 seconds; the condition is checked before each idle, so one that is
        // already true returns without idling.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
        }
    }

    /** What JS gets back from a native module: a promise or a callback, settled once. */
    public static final class Answer implements Promise, Callback {
        /**
         * volatile because module code may set the value on a background thread while the test
         * thread polls it in await.
         */
        public volatile Object[] value;

        @Override
        public void resolve(Object result) {
            // A later resolve, reject or invoke replaces whatever value was stored before.
            value = new Object[]{"resolve", result};
        }

        @Override
        public void reject(String code, String message) {
            value = new Object[]{"reject", message};
        }

        @Override
        public void reject(Throwable reason) {
            value = new Object[]{"reject", reason};
        }

        @Override
        public void invoke(Object... args) {
            value = args;
        }

        /**
         * Returns at once if a value is already set, which is why tests create a new Answer before
         * each ask they await.
         */
        public Object[] await() throws Exception {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return value != null;
                }
            });
            return value;
        }
    }
}
