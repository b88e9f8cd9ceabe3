// Stand-in for React Native (UI): the dispatcher of view events; the SDK only hands it to the UI implementation.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.ReactApplicationContext;

public class EventDispatcher {
    public EventDispatcher(ReactApplicationContext reactContext) {
    }
}
