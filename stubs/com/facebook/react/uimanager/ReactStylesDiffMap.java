// Stand-in for React Native (UI): the props JS gives a view.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReadableMap;

public class ReactStylesDiffMap {
    final ReadableMap backingMap;

    public ReactStylesDiffMap(ReadableMap props) {
        backingMap = props;
    }

    public boolean hasKey(String name) {
        return backingMap.hasKey(name);
    }

    public String getString(String name) {
        return backingMap.getString(name);
    }
}
