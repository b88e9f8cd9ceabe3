/*
 * Registers a React Native native module under the JavaScript name RecordingManager; it declares
 * no bridge methods of its own.
 */
package com.zenbevio.unitysocial.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class RecordingManagerModule extends ReactContextBaseJavaModule {

    public RecordingManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RecordingManager";
    }
}
