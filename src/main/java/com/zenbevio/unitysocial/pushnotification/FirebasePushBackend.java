/*
 * Finds a GCM or Firebase instance-ID client at runtime by reflection and reads the device push
 * token from it. When a library is absent, the lookup reports the backend as unavailable instead
 * of failing. isSupported resolves the classes and methods, caches them in fields, and fetches a
 * fresh instance on each call. getToken then uses whichever instance was found. GCM is probed
 * first; when it succeeds, the Firebase probe is skipped and firebaseInstance stays null.
 */
package com.zenbevio.unitysocial.pushnotification;

import android.app.Activity;
import android.content.Context;

import com.zenbevio.unitysocial.ActivityTracker;
import com.zenbevio.unitysocial.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class FirebasePushBackend extends PushNotificationBackend {
    /**
     * May be null, in which case getToken skips GCM, because the GCM sender ID is read from here.
     */
    private PushNotificationOptions options;

    /**
     * Resolved lazily by isFirebaseAvailable; while this field is null, the lookup runs again on
     * the next call.
     */
    private Class firebaseInstanceIdClass = null;
    private Method getInstanceMethod = null;
    private Method getTokenMethod = null;
    private Object firebaseInstance;

    /**
     * GCM counterparts, filled by isGcmAvailable; getToken uses GCM only when gcmInstance is
     * non-null.
     */
    private Class gcmInstanceIdClass = null;
    private Method gcmGetInstanceMethod = null;
    private Method gcmGetTokenMethod = null;
    private Object gcmInstance = null;

    FirebasePushBackend(PushNotificationOptions options) {
        this.options = options;
    }

    @Override
    String getName() {
        return "Firebase";
    }

    @Override
    String getToken() {
        // GCM is tried first, with the sender ID and the "GCM" scope. Only an exception falls
        // through to Firebase; a null result from the GCM call is returned as it is.
        if (gcmInstance != null && options != null) {
            try {
                return (String)gcmGetTokenMethod.invoke(gcmInstance, options.getSenderId(), "GCM");
            } catch (IllegalAccessException | InvocationTargetException e) {
                // InvocationTargetException wraps whatever the reflected method threw, so the
                // cause is logged when present.
                Logger.error("Failed to get GCM token: %s", e.getCause() != null ? e.getCause() : e);
            }
        }
        if (firebaseInstance != null) {
            try {
                return (String) getTokenMethod.invoke(firebaseInstance);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Logger.error("Failed to get Firebase token: %s", e.getCause() != null ? e.getCause() : e);
            }
        }
        // Reached when neither instance was found or when both calls threw.
        return null;
    }

    @Override
    boolean isSupported() {
        // Short-circuits: when GCM is available, isFirebaseAvailable is not called.
        return isGcmAvailable() || isFirebaseAvailable();
    }
    
    private boolean isGcmAvailable() {
        // GCM's getInstance takes a Context, so without a current activity GCM is reported
        // unavailable and nothing is resolved.
        Activity activity = ActivityTracker.getCurrentActivity();
        if (activity != null) {
            if (this.gcmInstanceIdClass == null) {
                try {
                    this.gcmInstanceIdClass = Class.forName("com.google.android.gms.iid.InstanceID");
                    gcmGetInstanceMethod = gcmInstanceIdClass.getDeclaredMethod("getInstance", Context.class);
                    gcmGetTokenMethod = gcmInstanceIdClass.getDeclaredMethod("getToken", String.class, String.class);
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    return false;
                }
            }
            try {
                // getInstance is static, hence the null receiver; the instance is fetched again on
                // every call and replaces the previous one.
                this.gcmInstance = gcmGetInstanceMethod.invoke(null, activity);
                if (gcmInstance != null) {
                    Logger.info("Found GCM Implementation");
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                return false;
            }
            return gcmInstance != null;
        }
        return false;
    }

    private boolean isFirebaseAvailable() {
        if (firebaseInstanceIdClass == null) {
            try {
                firebaseInstanceIdClass = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
                getInstanceMethod = firebaseInstanceIdClass.getDeclaredMethod("getInstance");
                getTokenMethod = firebaseInstanceIdClass.getDeclaredMethod("getToken");
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                return false;
            }
        }
        try {
            // Static no-argument getInstance, invoked with a null receiver; any reflective failure
            // reports Firebase as unavailable.
            firebaseInstance = getInstanceMethod.invoke(null);
            if (firebaseInstance != null) {
                Logger.info("Found Firebase Implementation");
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            return false;
        }
        return firebaseInstance != null;
    }
}
