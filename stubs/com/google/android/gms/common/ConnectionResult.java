// Stand-in for Google Play services' connection result (com.google.android.gms.common.ConnectionResult): Play
// services are not available here. The stand-in never offers a resolution.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        // This ignores errorCode; Play services also requires a nonzero one.
        return resolution != null;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
