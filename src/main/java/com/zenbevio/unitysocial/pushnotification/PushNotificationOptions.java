/*
 * Push notification settings that expose only getters and are built through Builder. Chain
 * setBackend, setSenderId and setEnabled; unset values default to null, null and false. The
 * constructor is package-private, so code outside the package gets instances only through
 * builder().
 */
package com.zenbevio.unitysocial.pushnotification;

import com.zenbevio.unitysocial.internal.annotation.Keep;

@Keep
public class PushNotificationOptions {
    private String backend = null;

    private String senderId = null;
    private boolean enabled = false;

    PushNotificationOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBackend() {
        return backend;
    }

    public String getSenderId() {
        return senderId;
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Keep
    public static class Builder {
        String backend = null;
        String senderId = null;
        boolean enabled = false;

        public Builder setBackend(String backend) {
            this.backend = backend;
            return this;
        }

        public Builder setSenderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Copies the builder's current values into a new object, so one builder can produce
         * several independent instances.
         */
        public PushNotificationOptions build() {
            PushNotificationOptions options = new PushNotificationOptions();
            options.backend = backend;
            options.senderId = senderId;
            options.enabled = enabled;
            return options;
        }
    }
}
