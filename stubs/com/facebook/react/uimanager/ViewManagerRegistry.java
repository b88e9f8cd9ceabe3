// Stand-in for React Native (UI): the view managers by the JS view class they serve.
package com.facebook.react.uimanager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ViewManagerRegistry {
    private final Map<String, ViewManager> viewManagers = new HashMap<>();

    public ViewManagerRegistry(List<ViewManager> viewManagerList) {
        for (ViewManager viewManager : viewManagerList) {
            viewManagers.put(viewManager.getName(), viewManager);
        }
    }

    /**
     * The manager of that class; null for RN's plain view "RCTView" (its manager is in RN's MainReactPackage),
     * whose native views the stand-in creates itself as ReactViewGroups.
     */
    ViewManager get(String className) {
        ViewManager viewManager = viewManagers.get(className);
        if (viewManager == null && !"RCTView".equals(className)) {
            throw new IllegalArgumentException("No ViewManager defined for class " + className);
        }
        return viewManager;
    }
}
