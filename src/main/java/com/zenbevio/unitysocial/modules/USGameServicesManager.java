/*
 * Exposes play-session operations to script code and forwards each one to
 * GameServicesNativeWrapper. Most callback methods answer with null followed by a one-element
 * array holding null, right after the native call. The constructor registers this module as
 * PlaySession's event listener, so session start, end and cancel are relayed to script code as app
 * events through ReactEventBridge. setLogin pulls the user id, token and an optional callback id
 * from the map and passes them on.
 */
package com.zenbevio.unitysocial.modules;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.zenbevio.unitysocial.PlaySession;
import com.zenbevio.unitysocial.ReactEventBridge;
import com.zenbevio.unitysocial.communication.GameServicesNativeWrapper;

import java.util.ArrayList;
import java.util.List;

public class USGameServicesManager extends ReactContextBaseJavaModule implements PlaySession.PlaySessionEventListener {

    public USGameServicesManager(ReactApplicationContext reactContext) {
        super(reactContext);

        // Registering here means session events reach this module from the moment it is built.
        PlaySession.setSessionCallbacks(this);
    }

    @Override
    public String getName() {
        return "USGameServicesManager";
    }

    @ReactMethod
    public void setLogin(ReadableMap currentPlayer) {
        // "userID" and "accessToken" are read without a hasKey check, so the map must contain
        // both.
        String id = currentPlayer.getString("userID");
        String sessionToken = currentPlayer.getString("accessToken");
        // -1 is passed when "callbackId" is absent or explicitly null.
        int callback = -1;
        if (currentPlayer.hasKey("callbackId") && !currentPlayer.isNull("callbackId")) {
            callback = currentPlayer.getInt("callbackId");
        }

        GameServicesNativeWrapper.setLogin(id, sessionToken, callback);
    }

    @ReactMethod
    public void setFriends(ReadableArray friends) {
    }

    // PlaySession
    @ReactMethod
    public void init(String clientId, Callback callback) {
        // Initializes the native layer with the client id and two JSON strings, each holding an
        // empty "data" list.
        GameServicesNativeWrapper.initialize(clientId, "{\"data\":[]}", "{\"data\":[]}");

        WritableArray arr = Arguments.createArray();
        arr.pushNull();
        // Like the other session methods, the callback gets null followed by an array holding a
        // single null.
        callback.invoke(null, arr);

        Log.d("HeyPlay", "JAVA: init");
    }

    @ReactMethod
    public void cleanup(Callback callback) {
        Log.d("HeyPlay", "JAVA: cleanup");

        WritableArray arr = Arguments.createArray();
        arr.pushNull();
        callback.invoke(null, arr);
    }

    @ReactMethod
    public void sendEvent(ReadableMap eventInfo, Callback callback) {
        Log.d("HeyPlay", "JAVA: sendEvent");
        // Keys and values are kept in two parallel lists in iterator order. Every value is read
        // with getDouble, so each entry must be numeric.
        List<String> keysList = new ArrayList<>();
        List<Double> valuesList = new ArrayList<>();

        ReadableMapKeySetIterator iterator = eventInfo.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            keysList.add(key);
            valuesList.add(eventInfo.getDouble(key));
        }

        // Example: {score: 10, level: 2} becomes keys ["score", "level"] and values [10.0, 2.0],
        // index-aligned in iterator order.
        String[] keys = new String[keysList.size()];
        double[] values = new double[valuesList.size()];

        for (int i = 0; i < keysList.size(); i++) {
            values[i] = valuesList.get(i);
            keys[i] = keysList.get(i);
        }

        // The third argument is always an empty string array here.
        GameServicesNativeWrapper.playSessionSendEvent(keys, values, new String[0]);

        WritableArray arr = Arguments.createArray();
        arr.pushNull();
        callback.invoke(null, arr);
    }

    @ReactMethod
    public void activateTag(String tag, Callback callback) {
        Log.d("HeyPlay", "JAVA: activateTag");
        GameServicesNativeWrapper.playSessionActivateTag(tag);

        WritableArray arr = Arguments.createArray();
        arr.pushNull();
        callback.invoke(null, arr);
    }

    @ReactMethod
    public void deactivateTag(String tag, Callback callback) {
        Log.d("HeyPlay", "JAVA: deactivateTag");
        GameServicesNativeWrapper.playSessionDeactivateTag(tag);

        WritableArray arr = Arguments.createArray();
        arr.pushNull();
        callback.invoke(null, arr);
    }

    @ReactMethod
    public void begin(Callback callback) {
        Log.d("HeyPlay", "JAVA: begin");
        // The callback is answered right after the native call returns. The session-begin event
        // arrives separately, through onStartSession.
        GameServicesNativeWrapper.playSessionBegin();

        WritableArray arr = Arguments.createArray();
        arr.pushNull();
        callback.invoke(null, arr);
    }

    @ReactMethod
    public void end(Callback callback) {
        Log.d("HeyPlay", "JAVA: end");
        GameServicesNativeWrapper.playSessionEnd();

        WritableArray arr = Arguments.createArray();
        arr.pushNull();
        callback.invoke(null, arr);
    }

    // Event dispatch

    @Override
    public void onStartSession(String sessionId) {
        WritableMap data = Arguments.createMap();
        // The session id is delivered under "sessionId" in the "USGameServicesSessionBegin" event.
        data.putString("sessionId", sessionId);
        ReactEventBridge.getInstance().emitAppEvent("USGameServicesSessionBegin", data);
    }

    @Override
    public void onEndSession() {
        // The end event, like the cancel event, carries no payload, so script listeners receive
        // null.
        ReactEventBridge.getInstance().emitAppEvent("USGameServicesSessionEnd", null);
    }

    @Override
    public void onCancelSession() {
        ReactEventBridge.getInstance().emitAppEvent("USGameServicesSessionCancel", null);
    }
}
