// Stand-in for React Native (UI): creates the UI implementation of an RN instance.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.List;

public class UIImplementationProvider {
    public UIImplementation createUIImplementation(ReactApplicationContext reactContext,
                                                   List<ViewManager> viewManagers, EventDispatcher eventDispatcher) {
        ViewManagerRegistry registry = new ViewManagerRegistry(viewManagers);
        // This stub's UIImplementation ignores eventDispatcher, which RN's uses for view events.
        return new UIImplementation(reactContext, registry,
                new UIViewOperationQueue(reactContext, new NativeViewHierarchyManager(registry)), eventDispatcher);
    }
}
