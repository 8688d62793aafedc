/*
 * Keeps a weak map from view to ViewBinding for each parent node. createBinding looks there first
 * and makes a node only for a view not yet seen under that parent. Because the keys are weak,
 * collected nodes and views drop out without explicit removal. The three shared helpers are fixed
 * at construction and handed to every node through the factory reference.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewStub;

import java.util.Map;
import java.util.WeakHashMap;

// Makes the nodes of the binding tree and gives them what they share: the property finder, the
// runner and the event dispatcher. A view keeps its node while it stays under the same parent node,
// so a rescan reattaches the node instead of making a new one. HookContext extends this class.
abstract class BindingFactory implements NodeFactory {
    static boolean shortCircuit;

    private final TargetFinder targetFinder;
    private final ActivityRunner runner;
    private final HookEventHandler dispatcher;
    // the child nodes of each node, by view
    private final Map<BindingTreeNode, Map<View, ViewBinding>> bindings = new WeakHashMap<>();

    BindingFactory(HandlerRegistry registry, ActivityRunner runner, HookEventHandler dispatcher) {
        // The finder is built here from the handler registry, so each factory has its own.
        this.targetFinder = new TargetFinder(registry);
        this.runner = runner;
        this.dispatcher = dispatcher;
    }

    TargetFinder getTargetFinder() {
        return targetFinder;
    }

    ActivityRunner getRunner() {
        return runner;
    }

    HookEventHandler getDispatcher() {
        return dispatcher;
    }

    @Override
    public ActivityRunner getEnvironment() {
        return runner;
    }

    // A view stub is only a placeholder for a view inflated later.
    boolean shouldBind(View view) {
        // Every other view, containers included, gets a node.
        return !(view instanceof ViewStub);
    }

    @Override
    public BindingNode createNode(View view, BindingTreeNode provider, Integer index) {
        return new BindingNode(view, provider, index, this);
    }

    // A view the parent already has a node for is reattached and rescanned; a new one is bound with its subtree.
    LifecycleListener createBinding(View view, BindingTreeNode parent, int index) {
        // A parent seen for the first time gets an empty children map.
        Map<View, ViewBinding> children = bindings.get(parent);
        if (children == null) {
            children = new WeakHashMap<>();
            bindings.put(parent, children);
        }
        ViewBinding binding = children.get(view);
        if (binding != null) {
            // An existing node is moved to the parent's new index and returned as it is. No new
            // ViewBinding is made, so what it already holds for the view stays.
            binding.onMessengerAttached(parent, index);
            binding.onStop();
            return binding;
        }
        binding = new ViewBinding(view, parent, index, this);
        // The node is registered before onResume runs, so the next createBinding for this view
        // under this parent finds it.
        children.put(view, binding);
        binding.onResume();
        return binding;
    }
}
