/*
 * React Native module, named USAnalytics in JavaScript, that forwards analytics calls to the
 * shared AnalyticsClient instance. Property maps from JavaScript pass through toMap, which turns
 * them into a top-level Java Map. A call is dropped only when that conversion fails.
 */
package com.zenbevio.unitysocial.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zenbevio.unitysocial.data.AnalyticsClient;
import com.zenbevio.unitysocial.data.DataUtils;
import com.zenbevio.unitysocial.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class USAnalyticsModule extends ReactContextBaseJavaModule {

    public USAnalyticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "USAnalytics";
    }

    @ReactMethod
    public void trackEvent(String eventName, ReadableMap properties) {
        // A null properties map still tracks the event, with an empty map; only a conversion
        // error, signalled by null, skips the client call.
        Map<String, Object> map = toMap(properties);
        if (map != null) {
            AnalyticsClient.getInstance().trackEvent(eventName, map);
        }
    }

    @ReactMethod
    public void registerSuperProperties(ReadableMap properties) {
        Map<String, Object> map = toMap(properties);
        if (map != null) {
            AnalyticsClient.getInstance().registerSuperProperties(map);
        }
    }

    @ReactMethod
    public void alias(String newId) {
        AnalyticsClient.getInstance().alias(newId);
    }

    @ReactMethod
    public void updateProfile(ReadableMap properties) {
        Map<String, Object> map = toMap(properties);
        if (map != null) {
            AnalyticsClient.getInstance().updateProfile(map);
        }
    }

    @ReactMethod
    public void setFlushInterval(double ms) {
        // JavaScript numbers arrive as doubles, and the cast truncates toward zero, so 1500.9 ms
        // becomes 1500.
        AnalyticsClient.getInstance().setFlushInterval((long) ms);
    }

    // ReadableMap -> JSONObject (DataUtils) -> top-level Map; nested values stay JSONObject/JSONArray.
    private static Map<String, Object> toMap(ReadableMap properties) {
        Map<String, Object> map = new HashMap<>();
        if (properties == null) {
            return map;
        }
        try {
            // Every number reaches the map as a Double, since the bridge conversion reads numbers
            // as doubles, and JSON null stays JSONObject.NULL rather than Java null.
            JSONObject json = DataUtils.readableMapToJson(properties);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
            return map;
        } catch (JSONException e) {
            Logger.error("[Analytics] Failed to convert properties: %s", e.getMessage());
            return null;
        }
    }
}
