// Stand-in for React Native (UI): the JS-side node of a view (react tag, view class, parent, children).
package com.facebook.react.uimanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike RN's shadow node, this stub holds no layout or style state, only the tag, view class,
 * context and tree links.
 */
public class ReactShadowNode {
    private final int reactTag;
    private final String viewClassName;
    private final ThemedReactContext themedContext;
    private ReactShadowNode parent;
    private final List<ReactShadowNode> children = new ArrayList<>();

    ReactShadowNode(int reactTag, String viewClassName, ThemedReactContext themedContext) {
        this.reactTag = reactTag;
        this.viewClassName = viewClassName;
        this.themedContext = themedContext;
    }

    public int getReactTag() {
        return reactTag;
    }

    public String getViewClass() {
        return viewClassName;
    }

    public ReactShadowNode getParent() {
        return parent;
    }

    public int getChildCount() {
        return children.size();
    }

    public ReactShadowNode getChildAt(int index) {
        return children.get(index);
    }

    ThemedReactContext getThemedContext() {
        return themedContext;
    }

    void addChildAt(ReactShadowNode child, int index) {
        if (child.parent != null) {
            throw new IllegalStateException("Tried to add child " + child.reactTag + " that already has a parent");
        }
        children.add(index, child);
        child.parent = this;
    }

    ReactShadowNode removeChildAt(int index) {
        ReactShadowNode removed = children.remove(index);
        removed.parent = null;
        return removed;
    }

    void removeAllChildren() {
        for (int i = children.size() - 1; i >= 0; i--) {
            removeChildAt(i);
        }
    }
}
