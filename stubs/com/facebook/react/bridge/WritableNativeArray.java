// Stand-in for React Native (bridge data): RN's native-backed array, here Java-backed; Arguments.fromJavaArgs returns it.
package com.facebook.react.bridge;

public class WritableNativeArray extends JavaOnlyArray {
    public WritableNativeArray() {
    }
}
