/*
 * A ResultItem whose whole content is one JsonNode, returned by getNode.
 */
package com.apptimize;

// A result holding one node of a list value.
class NodeResult extends ResultItem {
    private final JsonNode node;

    NodeResult(JsonNode node, Visibility visibility, Scope scope) {
        this.node = node;
    }

    JsonNode getNode() {
        return node;
    }
}
