/*
 * Lets binders and view nodes be handled alike: each exposes its scope and targets, collects nodes
 * into a set the caller supplies, and renders as JSON.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

// A node of the binding tree: a binder (ExperimentBinder) or a view node (ViewBinding).
public interface BindingTreeNode {
    Scope getScope();

    List<ValueMap> getTargets();

    void collectNodes(Set<BindingTreeNode> nodes);

    void collectNodesRecursive(boolean force, Set<BindingTreeNode> nodes);

    JSONObject getJson();
}
