// Stand-in for React Native (UI): the native views by react tag; runs on the UI thread what the operation queue holds.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.views.view.ReactViewGroup;

import java.util.HashMap;
import java.util.Map;

public class NativeViewHierarchyManager {
    private final ViewManagerRegistry viewManagers;
    private final Map<Integer, View> tagsToViews = new HashMap<>();
    private final Map<Integer, ViewManager> tagsToViewManagers = new HashMap<>();

    public NativeViewHierarchyManager(ViewManagerRegistry viewManagers) {
        this.viewManagers = viewManagers;
    }

    void addRootView(int tag, SizeMonitoringFrameLayout rootView, ThemedReactContext themedRootContext) {
        tagsToViews.put(tag, rootView);
        rootView.setId(tag);
    }

    @SuppressWarnings("unchecked")
    void createView(ThemedReactContext themedContext, int tag, String className, ReactStylesDiffMap props) {
        ViewManager viewManager = viewManagers.get(className);
        // When the registry lookup gives null, the tag gets a plain ReactViewGroup and its props
        // are ignored. In RN the lookup throws for a class with no view manager.
        View view = viewManager != null ? viewManager.createView(themedContext) : new ReactViewGroup(themedContext);
        view.setId(tag);
        tagsToViews.put(tag, view);
        tagsToViewManagers.put(tag, viewManager);
        if (viewManager != null && props != null) {
            viewManager.updateProperties(view, props);
        }
    }

    @SuppressWarnings("unchecked")
    void updateProperties(int tag, ReactStylesDiffMap props) {
        ViewManager viewManager = tagsToViewManagers.get(tag);
        if (viewManager != null) {
            viewManager.updateProperties(resolveView(tag), props);
        }
    }

    /** indicesToRemove ascending, indicesToAdd ascending (the final positions), as RN's manageChildren sorts them. */
    void manageChildren(int tag, int[] indicesToRemove, int[] tagsToAdd, int[] indicesToAdd, int[] tagsToDelete) {
        ViewGroup parent = (ViewGroup) resolveView(tag);
        for (int i = indicesToRemove.length - 1; i >= 0; i--) {
            parent.removeViewAt(indicesToRemove[i]);
        }
        for (int i = 0; i < tagsToAdd.length; i++) {
            parent.addView(resolveView(tagsToAdd[i]), indicesToAdd[i]);
        }
        for (int tagToDelete : tagsToDelete) {
            dropView(resolveView(tagToDelete));
        }
    }

    /**
     * Only the tag maps are cleared here. RN also calls the view manager's onDropViewInstance for
     * each dropped view.
     */
    private void dropView(View view) {
        tagsToViews.remove(view.getId());
        tagsToViewManagers.remove(view.getId());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (tagsToViews.get(child.getId()) == child) {
                    dropView(child);
                }
            }
        }
    }

    private View resolveView(int tag) {
        View view = tagsToViews.get(tag);
        if (view == null) {
            throw new IllegalStateException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }
}
