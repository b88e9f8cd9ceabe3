/*
 * Lets script code ask for Android runtime permissions and get a promise that resolves to true or
 * false. askForPermission resolves at once when there is a current activity and the permission is
 * already granted. Otherwise it stores the promise in mWaitingPromises under a request code
 * derived from the permission, and starts DummyActivity with that code. The local broadcast
 * receiver registered in the constructor later reads the code back from a granted or denied
 * broadcast, settles the matching promise and removes it.
 */
package com.zenbevio.unitysocial.modules;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zenbevio.unitysocial.ActivityTracker;
import com.zenbevio.unitysocial.DummyActivity;
import com.zenbevio.unitysocial.data.DataUtils;
import com.zenbevio.unitysocial.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class USAndroidPermissionModule extends ReactContextBaseJavaModule {

    /**
     * Pending promises keyed by request code. SparseArray.append falls back to put when the key
     * already exists, so a second request for the same permission, made before the first result
     * arrives, replaces the earlier promise for that code.
     */
    private SparseArray<Promise> mWaitingPromises = new SparseArray<>();

    public USAndroidPermissionModule(ReactApplicationContext reactContext) {
        super(reactContext);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenbevio.unitysocial.internal.PermissionGranted");
        filter.addAction("com.zenbevio.unitysocial.internal.PermissionDenied");
        // LocalBroadcastManager only delivers in-process broadcasts, so the receiver hears only
        // the two actions sent from inside the app.
        LocalBroadcastManager.getInstance(getReactApplicationContext().getApplicationContext()).registerReceiver(mPermissionReceiver, filter);
    }

    @Override
    public String getName() {
        return "USAndroidPermission";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exposed to script code so it can pass these Android permission strings back into
        // askForPermission.
        Map<String, Object> constants = new HashMap<>();
        constants.put("PERMISSION_CAMERA", Manifest.permission.CAMERA);
        constants.put("PERMISSION_CONTACTS", Manifest.permission.READ_CONTACTS);
        constants.put("PERMISSION_STORAGE", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return constants;
    }

    @ReactMethod
    public void askForPermission(final String permission, Promise promise) {
        Activity activity = ActivityTracker.getCurrentActivity();

        // Without an activity there is nothing to launch DummyActivity from, so the promise is
        // rejected with code "-1".
        if (activity == null) {
            Logger.warn("Can't get current activity... Not getting asking for permission.");
            promise.reject("-1", "Can't get current activity.");
            return;
        }

        if (checkPermission(permission)) {
            promise.resolve(true);
            return;
        }

        // The promise is resolved once DummyActivity broadcasts the request result
        int requestCode = DataUtils.permissionCode(permission);
        // The promise must be stored before the activity starts, so that the result broadcast
        // finds it.
        mWaitingPromises.append(requestCode, promise);

        Intent intent = new Intent(activity, DummyActivity.class);
        // The extra carries the int request code, not the permission name, under this key; the
        // receiver reads the same key back.
        intent.putExtra("com.zenbevio.unitysocial.DUMMY_ACTIVITY_PERMISSION_NAME", requestCode);
        activity.startActivity(intent);
    }

    /**
     * Returns false when there is no current activity, even though the check itself uses the
     * application context.
     */
    private boolean checkPermission(String permission) {

        Activity activity = ActivityTracker.getCurrentActivity();

        if (activity == null) {
            return false;
        }

        return ActivityCompat.checkSelfPermission(getReactApplicationContext().getApplicationContext(), permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // With no pending requests, the broadcast is ignored without reading its extras.
            if (mWaitingPromises.size() == 0) {
                return;
            }

            // A missing extra defaults to 0, which matches a waiting promise only if some
            // permission maps to code 0.
            int code = intent.getIntExtra("com.zenbevio.unitysocial.DUMMY_ACTIVITY_PERMISSION_NAME", 0);
            Promise promise = mWaitingPromises.get(code);

            if (promise != null) {
                if ("com.zenbevio.unitysocial.internal.PermissionGranted".equals(intent.getAction())) {
                    promise.resolve(true);
                } else if ("com.zenbevio.unitysocial.internal.PermissionDenied".equals(intent.getAction())) {
                    promise.resolve(false);
                }
                // Removing the entry makes each promise settle at most once. The filter admits
                // only the two actions, so one of the branches above has always run before this.
                mWaitingPromises.delete(code);
            }
        }
    };
}
