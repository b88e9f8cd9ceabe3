// Stand-in for React Native: the root view an RN application runs under.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;

import com.facebook.react.uimanager.SizeMonitoringFrameLayout;

public class ReactRootView extends SizeMonitoringFrameLayout {
    private ReactInstanceManager reactInstanceManager;
    private String jsModuleName;
    private Bundle launchOptions;

    public ReactRootView(Context context) {
        super(context);
    }

    /** Starts the JS application moduleName under this view (see ReactInstanceManager for what that does). */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle launchOptions) {
        this.reactInstanceManager = reactInstanceManager;
        this.jsModuleName = moduleName;
        this.launchOptions = launchOptions;
        reactInstanceManager.attachRootView(this);
    }

    /** JS unmounts the application of this view (AppRegistry.unmountApplicationComponentAtRootTag). */
    public void unmountReactApplication() {
        if (reactInstanceManager != null) {
            reactInstanceManager.detachRootView(this);
        }
    }

    String getJSModuleName() {
        return jsModuleName;
    }

    Bundle getLaunchOptions() {
        return launchOptions;
    }
}
