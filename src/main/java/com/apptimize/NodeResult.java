package com.apptimize;

// A result holding one node of a list value.
class NodeResult extends HashUtil {
    private final Flags node;
    private final Visibility visibility;
    private final Scope scope;

    NodeResult(Flags node, Visibility visibility, Scope scope) {
        this.node = node;
        this.visibility = visibility;
        this.scope = scope;
    }

    Flags getNode() {
        return node;
    }
}
