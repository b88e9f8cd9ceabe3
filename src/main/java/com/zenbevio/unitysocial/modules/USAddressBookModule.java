/*
 * Registers a React Native native module named USAddressBook for JavaScript; it declares no bridge
 * methods.
 */
package com.zenbevio.unitysocial.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class USAddressBookModule extends ReactContextBaseJavaModule {

    public USAddressBookModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "USAddressBook";
    }
}
