/*
 * Sends named events from native code to React Native JavaScript through one shared instance. Each
 * send method wraps its payload conversion and emission in a task. runOrQueue runs that task at
 * once when a React context is set. Otherwise it keeps the task in a list, which setReactContext
 * replays in call order once a non-null context arrives. Events go either to the device event
 * emitter or to the app event emitter, and JavaScript has to listen on the matching one.
 */
package com.zenbevio.unitysocial;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.zenbevio.unitysocial.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public final class ReactEventBridge {
    /**
     * Null until setReactContext is called. Setting it back to null makes later send calls queue
     * again.
     */
    private ReactContext reactContext = null;

    /**
     * Tasks wait here in call order and are removed only by a flush.
     */
    private List<Runnable> pendingTasks = new ArrayList<>();

    private ReactEventBridge() {
    }

    /**
     * The holder class is initialised on the first call, so the JVM creates the instance lazily
     * and exactly once.
     */
    public static ReactEventBridge getInstance() {
        return InstanceHolder.INSTANCE;
    }

    void setReactContext(ReactContext context) {
        reactContext = context;

        // Flushing only on a non-null context stops queued tasks from emitting into nothing and
        // being lost.
        if (reactContext != null) {
            flushPendingTasks();
        }
    }

    /**
     * Either way the task runs on a caller's thread: this one now, or later inside
     * setReactContext.
     */
    private void runOrQueue(Runnable r) {
        if (reactContext != null) {
            r.run();
        } else {
            pendingTasks.add(r);
        }
    }

    /**
     * Goes through the app event emitter as a map with one url key. sendEntryPointClicked uses the
     * same shape on the device emitter.
     */
    public void sendOpenUrl(final String url) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                WritableMap data = Arguments.createMap();
                data.putString("url", url);

                emitAppEvent("USOpenURL", data);
            }
        });
    }

    public void sendPushTokenRefreshed(final String pushToken) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                // The token is sent as a bare string, not wrapped in a map.
                emitEvent("USAndroidRefreshedPushNotificationToken", pushToken);
            }
        });
    }

    public void sendPushNotificationReceived(final Bundle data) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                // The Bundle is converted when the task runs, so for a queued task the conversion
                // happens during the later flush, not at call time.
                WritableMap payload = Arguments.fromBundle(data);

                emitEvent("USAndroidReceivedPushNotification", payload);
            }
        });
    }

    void sendEntryPointClicked(final String url) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                WritableMap data = Arguments.createMap();
                data.putString("url", url);

                emitEvent("USEntryPointClicked", data);
            }
        });
    }

    void sendActorPositionUpdated(final Bundle data) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                WritableMap payload = Arguments.fromBundle(data);

                emitEvent("USNotificationActorPositionUpdated", payload);
            }
        });
    }

    void sendEntryPointSettingsUpdated(final Bundle data) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                WritableMap payload = Arguments.fromBundle(data);

                emitEvent("USEntryPointSettingsUpdated", payload);
            }
        });
    }

    void sendSessionStart() {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                // Session start carries no payload, so JavaScript receives null data.
                emitAppEvent("USSessionStart", null);
            }
        });
    }

    void sendSessionEnd(final Bundle data) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                WritableMap payload = Arguments.fromBundle(data);

                emitAppEvent("USSessionEnd", payload);
            }
        });
    }

    void sendUserTagsAdded(final String[] tags) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                // Each tag becomes one element of a JavaScript array, in the same order.
                WritableNativeArray payload = Arguments.fromJavaArgs(tags);

                emitEvent("USUserTagsAdded", payload);
            }
        });
    }

    void sendUserTagsRemoved(final String[] tags) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                WritableNativeArray payload = Arguments.fromJavaArgs(tags);

                emitEvent("USUserTagsRemoved", payload);
            }
        });
    }

    void sendBundleRefreshed(final Bundle data) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                emitEvent("USBundleRefreshed", Arguments.fromBundle(data));
            }
        });
    }

    void sendUnityMessage(final String methodName, final String data) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                // Both strings are packed into a Bundle and converted, so JavaScript receives a
                // map with methodName and data keys.
                Bundle message = new Bundle();
                message.putString("methodName", methodName);
                message.putString("data", data);

                WritableMap payload = Arguments.fromBundle(message);

                emitAppEvent("USUnityMessageReceived", payload);
            }
        });
    }

    /**
     * Unlike the send methods, this emits directly. Without a context the event is logged and
     * dropped rather than queued.
     */
    public void emitEvent(String eventName, @Nullable Object data) {
        if (reactContext == null) {
            Logger.warn("Tried sending event before initializing react context...");
        } else {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
        }
    }

    public void emitAppEvent(String eventName, @Nullable Object data) {
        if (reactContext == null) {
            Logger.warn("Tried sending event before initializing react context...");
        } else {
            reactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit(eventName, data);
        }
    }

    private void flushPendingTasks() {
        // Runs tasks in insertion order. The clear afterwards means each queued task runs once per
        // flush.
        for (Runnable task : pendingTasks) {
            task.run();
        }

        pendingTasks.clear();
    }

    private static class InstanceHolder {
        static final ReactEventBridge INSTANCE = new ReactEventBridge();
    }
}
