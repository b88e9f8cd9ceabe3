// Stand-in for React Native (bridge data): a JS array that Java builds.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushNull();

    void pushString(String value);

    void pushMap(WritableMap map);
}
