// Stand-in for React Native (bridge): base of the native modules, created with the application's ReactApplicationContext.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    /** The constants JS reads on NativeModules[getName()]; none by default. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
