/*
 * Passes a received broadcast's extras Bundle to the shared PushNotificationManager; broadcasts
 * without extras are ignored.
 */
package com.zenbevio.unitysocial.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives push broadcasts (com.google.android.c2dm.intent.RECEIVE) and hands them to the manager.
 */
public class PushNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // getExtras() returns null when the intent carries no extras, and this check keeps that
        // null away from handleBundle.
        if (extras != null) {
            PushNotificationManager.getInstance().handleBundle(extras);
        }
    }
}
