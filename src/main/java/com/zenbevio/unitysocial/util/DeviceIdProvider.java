/*
 * Gives one random UUID per installation. The first call creates it and stores it in private
 * SharedPreferences; later calls read it back. Clearing app data yields a new id.
 */
package com.zenbevio.unitysocial.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Provides an id that is made once per install and kept in SharedPreferences.
 */
public final class DeviceIdProvider {
    private static final String PREFERENCES = "unity_social_device_id_store";
    private static final String KEY_DEVICE_ID = "device_id";

    private DeviceIdProvider() {
    }

    /**
     * Synchronized so that two threads making the first call in this process cannot each create
     * and store a different id.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }
}
