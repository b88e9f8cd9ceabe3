/*
 * Factory that wraps the given options in a new FirebasePushBackend; only the options are passed
 * on.
 */
package com.zenbevio.unitysocial.pushnotification;

import android.content.Context;

class FirebaseBackendFactory implements BackendFactory {
    @Override
    public PushNotificationBackend create(Context context, PushNotificationOptions options) {
        return new FirebasePushBackend(options);
    }
}
