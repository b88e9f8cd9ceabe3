// Stand-in for React Native (UI): holds the UI operations of a batch until dispatchViewUpdates runs them on the UI thread.
package com.facebook.react.uimanager;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class UIViewOperationQueue {
    public interface UIOperation {
        void execute();
    }

    private final NativeViewHierarchyManager nativeViewHierarchyManager;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<UIOperation> operations = new ArrayList<>();

    public UIViewOperationQueue(ReactApplicationContext reactContext, NativeViewHierarchyManager nativeViewHierarchyManager) {
        this.nativeViewHierarchyManager = nativeViewHierarchyManager;
    }

    /** Registers the root view with the native hierarchy right away (called on the UI thread): its id becomes the tag. */
    public void addRootView(int tag, SizeMonitoringFrameLayout rootView, ThemedReactContext themedRootContext) {
        nativeViewHierarchyManager.addRootView(tag, rootView, themedRootContext);
    }

    protected void enqueueUIOperation(UIOperation operation) {
        synchronized (operations) {
            operations.add(operation);
        }
    }

    void enqueueCreateView(final ThemedReactContext themedContext, final int tag, final String className,
                           final ReactStylesDiffMap props) {
        enqueueUIOperation(new UIOperation() {
            @Override
            public void execute() {
                nativeViewHierarchyManager.createView(themedContext, tag, className, props);
            }
        });
    }

    void enqueueUpdateProperties(final int tag, final ReactStylesDiffMap props) {
        enqueueUIOperation(new UIOperation() {
            @Override
            public void execute() {
                nativeViewHierarchyManager.updateProperties(tag, props);
            }
        });
    }

    void enqueueManageChildren(final int tag, final int[] indicesToRemove, final int[] tagsToAdd,
                               final int[] indicesToAdd, final int[] tagsToDelete) {
        enqueueUIOperation(new UIOperation() {
            @Override
            public void execute() {
                nativeViewHierarchyManager.manageChildren(tag, indicesToRemove, tagsToAdd, indicesToAdd, tagsToDelete);
            }
        });
    }

    /** Posts the operations held so far, in order, to the UI thread (the main looper). */
    void dispatchViewUpdates() {
        final List<UIOperation> batch;
        synchronized (operations) {
            batch = new ArrayList<>(operations);
            operations.clear();
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UIOperation operation : batch) {
                    operation.execute();
                }
            }
        });
    }
}
