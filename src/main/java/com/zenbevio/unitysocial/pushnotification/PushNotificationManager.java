/*
 * Singleton that picks the first supported push backend, keeps its token in shared preferences,
 * and passes received notification bundles on to ReactEventBridge. initialize must run before
 * tokens can be read or bundles forwarded. After a backend is chosen, a handler on the main looper
 * polls the token and announces changes. Bundles that arrive before any listener has called
 * takePendingBundle are held rather than forwarded.
 */
package com.zenbevio.unitysocial.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.zenbevio.unitysocial.ReactEventBridge;
import com.zenbevio.unitysocial.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects push notifications from different backends and forwards to unity social
 */
public class PushNotificationManager {
    /**
     * Factories that initialize tries in registration order.
     */
    private List<BackendFactory> backends = new ArrayList<>();
    /**
     * Null until initialize finds a supported backend; isInitialized, getToken and refreshToken
     * all depend on it.
     */
    private PushNotificationBackend activeBackend = null;

    /**
     * Becomes true on the first takePendingBundle call and never returns to false.
     */
    private boolean listenerReady = false;
    private Bundle pendingBundle = null;

    /**
     * Last token seen, loaded from preferences in initialize, so a token stored in an earlier run
     * already counts as known.
     */
    private String lastToken = null;
    private SharedPreferences preferences = null;
    private Handler handler = null;

    private Runnable tokenRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshToken();
            // Polls every 10 s while no token is known and every 5 min after that. Example: with
            // no stored token and the backend returning null, runs happen at 10 s, 20 s and 30 s;
            // once a run gets a token, the next one comes 300 s later.
            handler.postDelayed(this,lastToken == null ? 10000 : 300000);
        }
    };

    private void registerFactory(BackendFactory factory) {
        this.backends.add(factory);
    }

    private PushNotificationManager() {

    }

    public static PushNotificationManager getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        /**
         * Loading Holder creates the instance lazily and thread-safely on the first getInstance
         * call. The static block registers the Firebase factory before the instance is handed out.
         */
        final static PushNotificationManager instance = new PushNotificationManager();

        static {
            // adding standard backend on startup
            instance.registerFactory(new FirebaseBackendFactory());
        }
    }

    public boolean isInitialized() {
        return this.activeBackend != null;
    }

    public void initialize(Context context, PushNotificationOptions options) {
        // If no backend is supported, activeBackend stays null, so a later call runs the whole
        // search again.
        if (!isInitialized()) {
            preferences = context.getSharedPreferences("com.zenbevio.social.internal.pushnotification.preferences",
                    Context.MODE_PRIVATE);
            lastToken = preferences.getString("token", null);
            for (BackendFactory factory : backends) {
                PushNotificationBackend backend = factory.create(context, options);
                Logger.debug("Trying to use backend %s", backend.getName());
                // The first supported backend wins, and later factories are never created.
                if (backend.isSupported()) {
                    this.activeBackend = backend;
                    Logger.info("Push notification backend detected: %s", backend.getName());
                    // Polling runs on the main thread of the given context, and the first check
                    // comes 10 s after initialize.
                    handler = new Handler(context.getMainLooper());
                    handler.postDelayed(tokenRefreshTask, 10000);
                    // we start token refresh
                    return;
                }
                Logger.info("Push notification backend not supported: %s", backend.getName());
            }
            Logger.info("No compatible push notification backend found.");
        } else {
            Logger.warn("Push notification backend already initialized...");
        }
    }

    /**
     * Hands over the held bundle, or null, and marks the listener ready, so every later bundle is
     * forwarded instead of held.
     */
    public synchronized Bundle takePendingBundle() {
        Bundle bundle = pendingBundle;
        pendingBundle = null;
        listenerReady = true;
        return bundle;
    }

    // keeps the bundle until a listener is ready, otherwise forwards it
    synchronized boolean handleBundle(Bundle bundle) {
        if (!listenerReady) {
            // Only the newest early bundle is kept, so a second one replaces the first; a copy is
            // stored rather than the caller's bundle.
            pendingBundle = new Bundle(bundle);
            // we indicate that the bundle was consumed, even tho the event is not propagated yet.
            return true;
        }
        if (!isInitialized()) {
            // we can't process bundles if our backend is not initialized.
            Logger.info("Push notifications are not initialized.");
            return false;
        }

        // so we might want to dispatch the actual event
        if (activeBackend != null) {
            forwardBundle(bundle);
            return true;
        }

        return false;
    }

    public String getToken() {
        // Without a backend, this returns null and leaves preferences alone. Otherwise it stores
        // whatever the backend returns, null included, and sends no refresh event, so a changed
        // token read here is no longer new to the poll.
        String token = null;
        if (activeBackend != null) {
            token = activeBackend.getToken();
            lastToken = token;
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }

    private void forwardBundle(Bundle bundle) {
        ReactEventBridge.getInstance().sendPushNotificationReceived(bundle);
    }

    private void refreshToken() {
        if (activeBackend != null) {
            String token = activeBackend.getToken();
            if (token != null) {
                // Null and unchanged tokens are ignored; only a new non-null value is saved and
                // sent to the bridge.
                if (!token.equals(lastToken)) {
                    lastToken = token;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("token", token);
                    editor.apply();

                    Logger.info("Push notification token for %s backend refreshed!", activeBackend.getName());
                    ReactEventBridge.getInstance().sendPushTokenRefreshed(token);
                }
            }
        }
    }
}
