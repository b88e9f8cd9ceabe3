// Stand-in for React Native (UI): the manager of a JS view class whose native views hold no children.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T, ReactShadowNode> {
}
