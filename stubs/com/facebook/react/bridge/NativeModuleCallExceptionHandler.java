// Stand-in for React Native (bridge): receives the errors of the RN instance, such as a JS bundle that fails to load.
package com.facebook.react.bridge;

public interface NativeModuleCallExceptionHandler {
    void handleException(Exception e);
}
