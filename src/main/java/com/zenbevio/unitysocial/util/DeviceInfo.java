/*
 * Reads device and app facts on demand from the Context given at construction, without caching.
 * Boolean and Integer results are boxed so that null can mean unknown. Null comes back when there
 * is no PackageManager, a permission or system service is missing, the package info is not found,
 * or Bluetooth throws a SecurityException.
 */
package com.zenbevio.unitysocial.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device and app properties from the platform; null where the platform cannot tell or a permission is missing.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    public String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? null : info.versionName;
    }

    public Integer getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // versionCode is an int field on PackageInfo, boxed here so that the not-found case can
        // return null.
        return info == null ? null : info.versionCode;
    }

    public Boolean hasNfc() {
        return hasFeature(PackageManager.FEATURE_NFC);
    }

    public Boolean hasTelephony() {
        return hasFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public String getCarrier() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = manager == null ? null : manager.getNetworkOperatorName();
        // An empty operator name is reported as null, the same as a missing telephony service.
        return carrier == null || carrier.isEmpty() ? null : carrier;
    }

    public Boolean isWifiConnected() {
        // Without ACCESS_NETWORK_STATE the answer is unknown (null), not false; with it, false
        // means there is no Wi-Fi network info or Wi-Fi is not connected.
        if (!hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    public Boolean isBluetoothEnabled() {
        // Null means unknown: the BLUETOOTH permission is missing, the device has no adapter, or
        // the adapter call throws SecurityException.
        if (!hasPermission(Manifest.permission.BLUETOOTH)) {
            return null;
        }
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? null : adapter.isEnabled();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getBluetoothVersion() {
        // Low energy is checked first, and only on API 18 or newer where the LE feature constant
        // exists, so a device with both features reports "ble". A null feature answer counts as
        // absent through Boolean.TRUE.equals.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && Boolean.TRUE.equals(hasFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
            return "ble";
        }
        if (Boolean.TRUE.equals(hasFeature(PackageManager.FEATURE_BLUETOOTH))) {
            return "classic";
        }
        return null;
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private Boolean hasFeature(String feature) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager == null ? null : packageManager.hasSystemFeature(feature);
    }

    private boolean hasPermission(String permission) {
        // Counts a grant to the current IPC caller or, outside a binder call, to this app itself.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
