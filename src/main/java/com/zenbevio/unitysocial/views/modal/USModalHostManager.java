/*
 * Registers the view name USModalHostView with React Native and backs every instance with a plain
 * ReactViewGroup, adding no props or events of its own.
 */
package com.zenbevio.unitysocial.views.modal;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.views.view.ReactViewGroup;

public class USModalHostManager extends ViewGroupManager<ReactViewGroup> {

    @Override
    public String getName() {
        return "USModalHostView";
    }

    @Override
    protected ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
        return new ReactViewGroup(reactContext);
    }
}
