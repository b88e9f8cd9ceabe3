/*
 * Builds a push notification backend from a context and options.
 */
package com.zenbevio.unitysocial.pushnotification;

import android.content.Context;

public interface BackendFactory {
    PushNotificationBackend create(Context context, PushNotificationOptions options);
}
