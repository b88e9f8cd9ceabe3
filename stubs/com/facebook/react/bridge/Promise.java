// Stand-in for React Native (bridge): a JS promise a native module settles.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(Throwable reason);
}
