package com.apptimize;

// A result holding one node of a list value.
class NodeResult extends HashUtil {
    private final Flags node;

    NodeResult(Flags node, Visibility visibility, Scope scope) {
        this.node = node;
    }

    Flags getNode() {
        return node;
    }
}
