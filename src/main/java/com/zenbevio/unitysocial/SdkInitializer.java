package com.zenbevio.unitysocial;

import android.content.Context;
import android.os.Build;

/**
 * Checks, before the SDK implementation is loaded, that the SDK can run on this device.
 */
final class SdkInitializer {
    private static final int MIN_SDK_VERSION = 16; // The manifest's minSdkVersion

    private SdkInitializer() {
    }

    static void initialize(Context context) {
        if (Build.VERSION.SDK_INT < MIN_SDK_VERSION) {
            throw new UnsupportedOperationException("HeyPlay requires Android API " + MIN_SDK_VERSION
                    + " or newer, this device has API " + Build.VERSION.SDK_INT);
        }
    }
}
