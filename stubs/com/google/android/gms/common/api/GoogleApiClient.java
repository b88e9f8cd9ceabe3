// Stand-in for Google Play services' client (com.google.android.gms.common.api.GoogleApiClient): Play services
// are not available here. connect() answers later on the main looper, as the real service does: connected when
// the device has a Google account (AccountManager, type "com.google"), otherwise onConnectionFailed without a
// resolution.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides the connection from device accounts alone and ignores the added APIs and scopes;
 * connect() while connected does nothing, and several calls before an answer each post one, of
 * which only the latest is delivered.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<Scope> scopes = new ArrayList<Scope>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        /**
         * Unlike Play services, whose build() throws IllegalStateException when no API was added,
         * this accepts an empty builder, and the collected APIs and scopes never reach the client.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListener);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected = false;
    private volatile String accountName = null;
    private int attempt = 0; // a disconnect() drops answers of earlier connect() calls

    GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public Context getContext() {
        return context;
    }

    public synchronized void connect() {
        if (connected) {
            return;
        }
        final int thisAttempt = ++attempt;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                answer(thisAttempt);
            }
        });
    }

    private void answer(int thisAttempt) {
        String name = findGoogleAccount();
        synchronized (this) {
            if (thisAttempt != attempt) {
                return;
            }
            if (name != null) {
                accountName = name;
                connected = true;
            }
        }
        if (name != null) {
            if (callbacks != null) {
                callbacks.onConnected(null);
            }
        } else if (failedListener != null) {
            failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
        }
    }

    private String findGoogleAccount() {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (RuntimeException e) { // e.g. SecurityException without the accounts permission
            return null;
        }
    }

    public synchronized void disconnect() {
        attempt++;
        connected = false;
        accountName = null;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Stand-in only: the Google account this client is signed in with, or null when not connected. */
    public String getAccountName() {
        return accountName;
    }
}
