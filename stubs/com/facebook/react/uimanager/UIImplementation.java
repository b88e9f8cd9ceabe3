// Stand-in for React Native (UI): what RN's UIManager does for JS: keeps the shadow nodes and queues the native view operations.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UIImplementation {
    private final ViewManagerRegistry viewManagers;
    private final UIViewOperationQueue operationsQueue;
    private final Map<Integer, ReactShadowNode> shadowNodes = new HashMap<>();

    protected UIImplementation(ReactApplicationContext reactContext, ViewManagerRegistry viewManagers,
                               UIViewOperationQueue operationsQueue, EventDispatcher eventDispatcher) {
        this.viewManagers = viewManagers;
        this.operationsQueue = operationsQueue;
    }

    /** Called by the host when a root view is attached: a "Root" shadow node, and the root view in the operation queue. */
    public void registerRootView(SizeMonitoringFrameLayout rootView, int tag, ThemedReactContext themedRootContext) {
        shadowNodes.put(tag, new ReactShadowNode(tag, "Root", themedRootContext));
        operationsQueue.addRootView(tag, rootView, themedRootContext);
    }

    public ReactShadowNode resolveShadowNode(int reactTag) {
        return shadowNodes.get(reactTag);
    }

    /** JS UIManager.createView: a shadow node, and (through handleCreateView) the native view with its props. */
    public void createView(int tag, String className, int rootViewTag, ReadableMap props) {
        viewManagers.get(className); // throws for a class no manager serves, as RN does
        ReactShadowNode rootNode = resolveNode(rootViewTag);
        ReactShadowNode node = new ReactShadowNode(tag, className, rootNode.getThemedContext());
        shadowNodes.put(tag, node);
        handleCreateView(node, rootViewTag, props != null ? new ReactStylesDiffMap(props) : null);
    }

    protected void handleCreateView(ReactShadowNode cssNode, int rootViewTag, ReactStylesDiffMap styles) {
        operationsQueue.enqueueCreateView(cssNode.getThemedContext(), cssNode.getReactTag(), cssNode.getViewClass(), styles);
    }

    /** JS UIManager.updateView: new props for the view. */
    public void updateView(int tag, String className, ReadableMap props) {
        // className is ignored here, unlike RN, which throws for a view type that no manager
        // serves.
        resolveNode(tag);
        if (props != null) {
            operationsQueue.enqueueUpdateProperties(tag, new ReactStylesDiffMap(props));
        }
    }

    /**
     * JS UIManager.manageChildren: moveFrom and removeFrom are indices in the current children,
     * moveTo and addAtIndices in the final ones; removed (not moved) children are deleted with their subtrees.
     */
    public void manageChildren(int viewTag, ReadableArray moveFrom, ReadableArray moveTo, ReadableArray addChildTags,
                               ReadableArray addAtIndices, ReadableArray removeFrom) {
        ReactShadowNode parent = resolveNode(viewTag);
        int numToMove = moveFrom == null ? 0 : moveFrom.size();
        int numToAdd = addChildTags == null ? 0 : addChildTags.size();
        int numToRemove = removeFrom == null ? 0 : removeFrom.size();

        int[][] viewsToAdd = new int[numToMove + numToAdd][];   // {tag, index}
        int[] indicesToRemove = new int[numToMove + numToRemove];
        int[] tagsToDelete = new int[numToRemove];
        for (int i = 0; i < numToMove; i++) {
            int index = moveFrom.getInt(i);
            viewsToAdd[i] = new int[] {parent.getChildAt(index).getReactTag(), moveTo.getInt(i)};
            indicesToRemove[i] = index;
        }
        for (int i = 0; i < numToAdd; i++) {
            viewsToAdd[numToMove + i] = new int[] {addChildTags.getInt(i), addAtIndices.getInt(i)};
        }
        for (int i = 0; i < numToRemove; i++) {
            int index = removeFrom.getInt(i);
            indicesToRemove[numToMove + i] = index;
            tagsToDelete[i] = parent.getChildAt(index).getReactTag();
        }

        Arrays.sort(indicesToRemove);
        Arrays.sort(viewsToAdd, (a, b) -> Integer.compare(a[1], b[1]));
        for (int i = indicesToRemove.length - 1; i >= 0; i--) {
            parent.removeChildAt(indicesToRemove[i]);
        }
        int[] tagsToAdd = new int[viewsToAdd.length];
        int[] indicesToAdd = new int[viewsToAdd.length];
        for (int i = 0; i < viewsToAdd.length; i++) {
            tagsToAdd[i] = viewsToAdd[i][0];
            indicesToAdd[i] = viewsToAdd[i][1];
            parent.addChildAt(resolveNode(tagsToAdd[i]), indicesToAdd[i]);
        }
        operationsQueue.enqueueManageChildren(viewTag, indicesToRemove, tagsToAdd, indicesToAdd, tagsToDelete);
        for (int tag : tagsToDelete) {
            removeShadowNode(resolveNode(tag));
        }
    }

    /** The end of a JS batch: the queued operations run on the UI thread (posted to the main looper). */
    public void dispatchViewUpdates(int batchId) {
        // No layout pass runs before dispatch, unlike RN, which lays out each root's shadow tree
        // first.
        operationsQueue.dispatchViewUpdates();
    }

    private void removeShadowNode(ReactShadowNode node) {
        shadowNodes.remove(node.getReactTag());
        for (int i = node.getChildCount() - 1; i >= 0; i--) {
            removeShadowNode(node.getChildAt(i));
        }
        node.removeAllChildren();
    }

    private ReactShadowNode resolveNode(int tag) {
        ReactShadowNode node = shadowNodes.get(tag);
        if (node == null) {
            throw new IllegalArgumentException("Trying to use view with tag " + tag + " which doesn't exist");
        }
        return node;
    }
}
