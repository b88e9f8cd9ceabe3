/*
 * Turns script calls into in-process broadcasts that receivers elsewhere in the app act on:
 * reload, recover, deinitialize, or reload with a manifest. reloadWithManifest serializes the
 * given map to a JSON string and attaches it as an extra, while the other calls send a bare
 * action. Nothing is returned to script code, and no result comes back through this module.
 */
package com.zenbevio.unitysocial.modules;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zenbevio.unitysocial.data.DataUtils;
import com.zenbevio.unitysocial.logging.Logger;

import org.json.JSONException;

public class USBridgeModule extends ReactContextBaseJavaModule {

    /**
     * Public so that receivers can register for the same action strings that this module sends.
     */
    public static final String INTENT_RELOAD                = "com.zenbevio.unitysocial.bridge.intent_reload";
    public static final String INTENT_RELOAD_WITH_MANIFEST  = "com.zenbevio.unitysocial.bridge.intent_reload_with_manifest";
    public static final String INTENT_RECOVER               = "com.zenbevio.unitysocial.bridge.intent_recover";
    public static final String INTENT_DEINITIALIZE          = "com.zenbevio.unitysocial.bridge.intent_deinitialize";

    /**
     * Extra key under which reloadWithManifest stores the JSON text of the bundle details.
     */
    public static final String KEY_RELOAD_WITH_MANIFEST_SERIALIZED_BUNDLE_DETAILS = "serialized_bundle_details";

    public USBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "USBridgeManager";
    }

    private void sendIntent(String action) {
        sendIntent(action, null);
    }

    private void sendIntent(String action, Bundle extras) {
        // The broadcast goes through LocalBroadcastManager on the application context, so it
        // reaches only receivers in this process.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getReactApplicationContext().getApplicationContext());
        Intent intent = new Intent(action);

        // Plain actions pass null here, which produces an intent with no extras.
        if (extras != null) {
            intent.putExtras(extras);
        }

        manager.sendBroadcast(intent);
    }

    @ReactMethod
    public void reload() {
        sendIntent(INTENT_RELOAD);
    }

    @ReactMethod
    public void recover() {
        sendIntent(INTENT_RECOVER);
    }

    @ReactMethod
    public void deinitialize() {
        sendIntent(INTENT_DEINITIALIZE);
    }

    @ReactMethod
    public void reloadWithManifest(ReadableMap bundleDetails) {
        try {
            // If serialization throws, the error is only logged and no broadcast is sent, so the
            // reload never happens and script code is not told.
            String serialized = DataUtils.readableMapToJson(bundleDetails).toString();
            Bundle bundle = new Bundle();
            bundle.putString(KEY_RELOAD_WITH_MANIFEST_SERIALIZED_BUNDLE_DETAILS, serialized);
            sendIntent(INTENT_RELOAD_WITH_MANIFEST, bundle);
        } catch (JSONException e) {
            Logger.error("Failed to serialize bundle details: " + e.getMessage());
        }
    }
}
