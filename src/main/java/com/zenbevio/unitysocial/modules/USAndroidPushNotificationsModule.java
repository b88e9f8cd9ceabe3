/*
 * Gives script code read access to push-notification state held by the PushNotificationManager
 * singleton, through two promise methods: one for the device token and one for a pending initial
 * notification bundle.
 */
package com.zenbevio.unitysocial.modules;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zenbevio.unitysocial.pushnotification.PushNotificationManager;

public class USAndroidPushNotificationsModule extends ReactContextBaseJavaModule {

    public USAndroidPushNotificationsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName () {
        return "USAndroidPushNotifications";
    }

    @ReactMethod
    public void getToken(Promise promise) {
        PushNotificationManager manager = PushNotificationManager.getInstance();

        String token = null;
        // The token stays null unless the manager is initialized, so "not initialized" and "no
        // token yet" both reject with the same message.
        if (manager.isInitialized()) {
            token = manager.getToken();
        }

        if (token != null) {
            promise.resolve(token);
        } else {
            promise.reject("-1", "Push notifications token is not ready.");
        }

    }

    @ReactMethod
    public void getInitialNotification(Promise promise) {
        PushNotificationManager manager = PushNotificationManager.getInstance();
        // A non-null bundle is converted to a script map with Arguments.fromBundle; a null bundle
        // rejects with code "-1".
        Bundle bundle = manager.takePendingBundle();

        if (bundle != null) {
            promise.resolve(Arguments.fromBundle(bundle));
        } else {
            promise.reject("-1", "There's no initial notification");
        }
    }
}
