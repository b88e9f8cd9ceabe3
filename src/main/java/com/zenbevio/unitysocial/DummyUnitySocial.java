/*
 * Implements UnitySocial with no feature behaviour: every override logs a warning, queries return
 * null or false, and setters and commands do nothing more. Two methods do extra work. initialize
 * still registers the activity with ActivityTracker. entryPointClicked uses the activity the
 * tracker holds to show an alert built from string resources. initialize therefore has to run
 * before a click for the alert to appear.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenbevio.unitysocial.logging.Logger;
import com.zenbevio.unitysocial.internal.annotation.Keep;
import com.zenbevio.unitysocial.pushnotification.PushNotificationOptions;

import java.util.Map;

class DummyUnitySocial extends UnitySocial {
    /**
     * Builds the alert without showing it: a title, a message and a close button whose handler
     * only dismisses it. A null context throws NullPointerException before any builder is made.
     */
    private static AlertDialog createDialog(Context context) {
        if (context == null) {
            throw new NullPointerException("Cannot create a dialog with null context...");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.disabled_alert_title);
        builder.setMessage(R.string.disabled_alert_message);
        builder.setNegativeButton(R.string.alert_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void initialize(Activity activity, String clientId, PushNotificationOptions options) {
        Logger.warn("Dummy implementation.");

        // Lets entryPointClicked find a current activity later, and registers the lifecycle
        // callbacks on the first call.
        ActivityTracker.setMainActivity(activity);
    }

    @Override
    public void attachToWindow(String moduleName) {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public void setListener(Listener listener) {
        Logger.warn("Dummy implementation.");
    }

    /**
     * Callers get null instead of a listener, so code written against UnitySocial must cope with a
     * missing listener here.
     */
    @Override
    public Listener getListener() {
        Logger.warn("Dummy implementation.");

        return null;
    }

    @Override
    public void entryPointClicked(String url) {
        Logger.warn("Dummy implementation.");

        // This is null if initialize never ran, if the activity was collected, or if the main
        // activity was destroyed. In those cases the click is only logged and no alert is shown.
        Activity activity = ActivityTracker.getCurrentActivity();

        if (activity != null) {
            AlertDialog dialog = createDialog(activity);

            dialog.show();
        }
    }

    @Override
    public void showNotifications() {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public void hideNotifications() {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public void enableEntryPointUpdates(int size) {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public void disableEntryPointUpdates() {
        Logger.warn("Dummy implementation.");
    }

    /**
     * Returns null rather than an empty map, so callers must check before reading entries.
     */
    @Override
    public Map<String, Object> getEntryPointState() {
        Logger.warn("Dummy implementation.");

        return null;
    }

    @Override
    public void setEntryPointState(Map<String, Object> state) {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public void setManifestServer(String server) {
        Logger.warn("Dummy implementation.");
    }

    /**
     * No server is stored, so this returns null even after setManifestServer.
     */
    @Override
    public String getManifestServer() {
        Logger.warn("Dummy implementation.");

        return null;
    }

    @Override
    public void setColorTheme(Bundle theme) {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public boolean isReady() {
        Logger.warn("Dummy implementation.");

        // Always reports not ready, so callers waiting on readiness never proceed through this
        // implementation.
        return false;
    }

    @Override
    public void startSession() {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public void endSession(Bundle results) {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public void addTags(String[] tags) {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public void removeTags(String[] tags) {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public void setFlags(String[] flags) {
        Logger.warn("Dummy implementation.");
    }

    @Override
    public boolean isSupported() {
        Logger.warn("Dummy implementation.");

        // Returns false on every device for this implementation.
        return false;
    }

    @Keep
    private void unityMessageReceived(String target, String message) {
        // Both arguments are ignored and only the warning is logged.
        Logger.warn("Dummy implementation.");
    }
}
