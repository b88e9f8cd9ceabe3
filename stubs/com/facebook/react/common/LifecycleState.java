// Stand-in for React Native: the lifecycle state of an RN instance's host activity.
package com.facebook.react.common;

public enum LifecycleState {
    BEFORE_RESUME,
}
