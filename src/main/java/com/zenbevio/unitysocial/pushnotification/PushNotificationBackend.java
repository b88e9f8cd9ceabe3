/*
 * Contract for a push backend: device support check, current token, display name.
 */
package com.zenbevio.unitysocial.pushnotification;

import com.zenbevio.unitysocial.internal.annotation.Keep;

@Keep
abstract class PushNotificationBackend {
    @Keep
    abstract boolean isSupported();

    @Keep
    abstract String getToken();

    @Keep
    abstract String getName();
}
