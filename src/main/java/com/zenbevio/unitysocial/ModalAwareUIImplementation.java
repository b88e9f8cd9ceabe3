/*
 * Extends React Native's UI implementation so that an overlay root view is shown, hidden and made
 * focusable as modal content appears and disappears. Creating nodes and removing children enqueue
 * small operations on a custom operation queue. Those operations run later with the other queued
 * UI work and update two sets of shadow nodes: non-plain-view nodes, and nodes tagged as modal
 * controllers. The queue remembers the overlay root view when it is added, and each add or prune
 * may toggle that view's visibility and focus.
 */
package com.zenbevio.unitysocial;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.SizeMonitoringFrameLayout;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIImplementation;
import com.facebook.react.uimanager.UIViewOperationQueue;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.facebook.react.uimanager.events.EventDispatcher;
import javax.annotation.Nullable;
import com.zenbevio.unitysocial.views.hostsupport.OverlayReactRootView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ModalAwareUIImplementation extends UIImplementation {
    private ModalViewOperationQueue queue;

    /**
     * The queue must exist before the superclass constructor runs and must also be kept in a field
     * afterwards. Java allows no statements before super(...), so this static helper builds it and
     * bundles it with the other arguments.
     */
    private static ImplementationArgs createArgs(ReactApplicationContext reactContext,
                                                 ViewManagerRegistry viewManagerRegistry, EventDispatcher eventDispatcher) {
        ImplementationArgs args = new ImplementationArgs();

        args.reactContext = reactContext;
        args.viewManagerRegistry = viewManagerRegistry;
        args.operationQueue = new ModalViewOperationQueue(reactContext,
                new NativeViewHierarchyManager(viewManagerRegistry));
        args.eventDispatcher = eventDispatcher;

        return args;
    }

    ModalAwareUIImplementation(ReactApplicationContext reactContext,
                               List<ViewManager> viewManagers,
                               EventDispatcher eventDispatcher) {
        this(createArgs(reactContext, new ViewManagerRegistry(viewManagers), eventDispatcher));
    }

    private ModalAwareUIImplementation(ImplementationArgs args) {
        super(args.reactContext, args.viewManagerRegistry, args.operationQueue, args.eventDispatcher);

        // This is the same instance handed to super, so operations enqueued through the field join
        // the base class's queue.
        queue = args.operationQueue;
    }

    @Override
    protected void handleCreateView(ReactShadowNode cssNode, int rootViewTag,
                                    @Nullable ReactStylesDiffMap initialProps) {
        // Base handling runs first, so this node's tracking operation is enqueued after whatever
        // the base class queues for it.
        super.handleCreateView(cssNode, rootViewTag, initialProps);

        // Every created node is sent. The filter down to non-plain views happens later, when
        // AddModalNodeOperation executes.
        queue.trackModalNode(cssNode);

        if (isModalController(initialProps)) {
            queue.trackHostNode(cssNode);
        }
    }

    /**
     * A node counts as a modal controller only when its initial props hold testID equal to
     * "us-modal-controller". Null props, a missing key or any other value give false.
     */
    private static boolean isModalController(ReactStylesDiffMap props) {
        return props != null && props.hasKey("testID")
            && "us-modal-controller".equals(props.getString("testID"));
    }

    @Override
    public void manageChildren(int viewTag,
                               @Nullable ReadableArray moveFrom,
                               @Nullable ReadableArray moveTo,
                               @Nullable ReadableArray addChildTags,
                               @Nullable ReadableArray addAtIndices,
                               @Nullable ReadableArray removeFrom) {
        super.manageChildren(viewTag, moveFrom, moveTo, addChildTags, addAtIndices,
            removeFrom);

        // Removed nodes have lost their parent by now, so drop them from the tracked sets.
        if (removeFrom != null && removeFrom.size() > 0) {
            queue.pruneHostNodes();
            queue.pruneModalNodes();
        }
    }

    /**
     * Plain holder for the four values createArgs produces for the private constructor.
     */
    private static class ImplementationArgs {
        ReactApplicationContext reactContext;

        ViewManagerRegistry viewManagerRegistry;

        ModalViewOperationQueue operationQueue;

        EventDispatcher eventDispatcher;
    }

    private static class ModalViewOperationQueue extends UIViewOperationQueue {
        /**
         * Non-plain-view nodes kept until they lose their parent, touched only inside queued
         * operations. Adding a node that is already held leaves the size unchanged, so the size
         * checks count distinct nodes.
         */
        private Set<ReactShadowNode> modalNodes = new HashSet<>();

        /**
         * Modal-controller nodes that are not inside any USModalHostView, also changed only inside
         * queued operations.
         */
        private Set<ReactShadowNode> hostNodes = new HashSet<>();

        /**
         * Null until an overlay root is added. Operations run before then still update the sets,
         * but every view toggle is skipped by its null check.
         */
        private OverlayReactRootView modalHostView = null;

        ModalViewOperationQueue(ReactApplicationContext reactContext,
                                NativeViewHierarchyManager nativeViewHierarchyManager) {
            super(reactContext, nativeViewHierarchyManager);
        }

        @Override
        public void addRootView(int tag, SizeMonitoringFrameLayout rootView,
                                ThemedReactContext themedRootContext) {
            super.addRootView(tag, rootView, themedRootContext);

            // Keep a handle to the overlay root view so that modal changes can toggle its visibility and focus.
            if (rootView instanceof OverlayReactRootView) {
                modalHostView = (OverlayReactRootView)rootView;
            }
        }

        void trackModalNode(ReactShadowNode node) {
            enqueueUIOperation(new AddModalNodeOperation(node));
        }

        void pruneModalNodes() {
            enqueueUIOperation(new PruneModalNodesOperation());
        }

        void trackHostNode(ReactShadowNode node) {
            enqueueUIOperation(new AddHostNodeOperation(node));
        }

        void pruneHostNodes() {
            enqueueUIOperation(new PruneHostNodesOperation());
        }

        /**
         * Checks the node itself and then each parent in turn. Returns false as soon as one has
         * view class USModalHostView, and true once the chain ends, which includes a null node.
         */
        private static boolean isOutsideModalHost(ReactShadowNode node) {
            while (node != null) {
                final String viewClass = node.getViewClass();

                if ("USModalHostView".equals(viewClass)) {
                    return false;
                }

                node = node.getParent();
            }

            return true;
        }

        /**
         * Any view class other than exactly "RCTView", including null, counts as not plain.
         */
        private static boolean isNotPlainView(ReactShadowNode node) {
            return !"RCTView".equals(node.getViewClass());
        }

        private class PruneHostNodesOperation implements UIViewOperationQueue.UIOperation {
            @Override
            public void execute() {
                Iterator<ReactShadowNode> iter = hostNodes.iterator();

                while (iter.hasNext()) {
                    ReactShadowNode node = iter.next();

                    if (node.getParent() == null) {
                        iter.remove();
                    }
                }

                // Focus is turned off whenever the set is empty after the scan, even if it was
                // already empty before. Visibility is left to the modal-node prune.
                if (hostNodes.size() == 0 && modalHostView != null) {
                    modalHostView.forwardFocusable(false);
                }
            }
        }

        private class PruneModalNodesOperation implements UIViewOperationQueue.UIOperation {
            @Override
            public void execute() {
                ReactShadowNode prunedNode = null;
                final int nSize = modalNodes.size();

                Iterator<ReactShadowNode> iter = modalNodes.iterator();

                while (iter.hasNext()) {
                    ReactShadowNode node = iter.next();

                    if (node.getParent() == null) {
                        iter.remove();

                        prunedNode = node;
                    }
                }

                // Example: two tracked nodes that both lost their parents give nSize 2, an empty
                // set and a non-null prunedNode, so the overlay is hidden. If the set was empty at
                // the start, nSize is 0 and nothing is hidden.
                final boolean isAllPruned = nSize != 0 && modalNodes.size() == 0
                    && prunedNode != null;

                if (isAllPruned && modalHostView != null) {
                    modalHostView.forwardVisibility(false);
                }
            }
        }

        private class AddHostNodeOperation implements UIViewOperationQueue.UIOperation {
            private ReactShadowNode node;

            AddHostNodeOperation(ReactShadowNode node) {
                this.node = node;
            }

            @Override
            public void execute() {
                // Controllers nested inside a modal host are ignored and leave the overlay
                // untouched.
                if (isOutsideModalHost(node)) {
                    hostNodes.add(node);

                    // The set is non-empty right after the add. So whenever the overlay root is
                    // known, each accepted controller makes it visible and focusable.
                    final boolean isVisible = hostNodes.size() > 0;

                    if (isVisible && modalHostView != null) {
                        modalHostView.forwardVisibility(true);
                        modalHostView.forwardFocusable(true);
                    }
                }
            }
        }

        private class AddModalNodeOperation implements UIViewOperationQueue.UIOperation {
            private ReactShadowNode node;

            AddModalNodeOperation(ReactShadowNode node) {
                this.node = node;
            }

            @Override
            public void execute() {
                if (isNotPlainView(node)) {
                    // Only the step from zero to one node shows the overlay. A second distinct
                    // node makes the size 2 and triggers nothing, and re-adding a held node
                    // changes nothing.
                    modalNodes.add(node);

                    // Show hostview when modal node count once becomes 1.
                    if (modalNodes.size() == 1 && modalHostView != null) {
                        modalHostView.forwardVisibility(true);
                    }
                }
            }
        }
    }
}
