package com.zenbevio.unitysocial.communication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.unitysocial.ActivityTracker;
import com.zenbevio.unitysocial.logging.Logger;

/**
 * Blocking delays for background work, and the device's connectivity.
 *
 * Once an activity is current, the scheduler watches the system's connectivity changes and sends
 * them on as the local broadcast {@link #ACTION_CONNECTIVITY_CHANGED} with the boolean extra {@link #EXTRA_CONNECTED}.
 */
public class DelayScheduler {
    public static final String ACTION_CONNECTIVITY_CHANGED = "com.zenbevio.unitysocial.communication.CONNECTIVITY_CHANGED";
    public static final String EXTRA_CONNECTED = "com.zenbevio.unitysocial.communication.CONNECTED";

    private static DelayScheduler instance = null;

    private Context context = null;  // Application context, set once the connectivity receiver is registered

    public static synchronized DelayScheduler getInstance() {
        if (instance == null) {
            instance = new DelayScheduler();
        }
        // Calls watchConnectivity on every lookup, so the receiver is registered as soon as an
        // activity is current, even when the first lookup came before any activity existed.
        instance.watchConnectivity();
        return instance;
    }

    /**
     * Blocks the calling (background) thread for the given time.
     */
    public void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller can still see the interrupt; the delay
            // then ends early instead of running its full time.
            Thread.currentThread().interrupt();
        }
    }

    public boolean hasConnection() {
        // Reports no connection until an activity has been current, since no context exists before
        // then.
        Context appContext = watchConnectivity();
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // Registers the system connectivity receiver the first time an activity is current.
    private synchronized Context watchConnectivity() {
        if (context == null) {
            Activity activity = ActivityTracker.getCurrentActivity();
            if (activity != null) {
                // The application context outlives the activity, so the receiver stays registered
                // when that activity is destroyed.
                context = activity.getApplicationContext();
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        // Reads the connection state itself rather than the broadcast's extras, so
                        // the relayed value matches what hasConnection returns.
                        boolean connected = hasConnection();
                        Logger.debug("Connectivity changed, connected: %s", connected);

                        Intent changed = new Intent(ACTION_CONNECTIVITY_CHANGED);
                        changed.putExtra(EXTRA_CONNECTED, connected);
                        LocalBroadcastManager.getInstance(receiverContext).sendBroadcast(changed);
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        return context;
    }
}
