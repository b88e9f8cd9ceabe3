/*
 * Gives React Native a ModalAwareUIImplementation in place of the default UI implementation. It
 * passes the context, view managers and event dispatcher through unchanged and builds a new
 * instance on each call.
 */
package com.zenbevio.unitysocial;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.uimanager.UIImplementationProvider;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.List;

class ModalUIImplementationProvider extends UIImplementationProvider {
    @Override
    public UIImplementation createUIImplementation(ReactApplicationContext reactContext,
                                                   List<ViewManager> viewManagers, EventDispatcher eventDispatcher) {
        return new ModalAwareUIImplementation(reactContext, viewManagers, eventDispatcher);
    }
}
