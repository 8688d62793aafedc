/*
 * A list of value maps bound to a component tree, starting with the root component as its first
 * element.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<ValueMap> {
    final ComponentTree tree;
    final ValueMap rootComponent;

    ComponentList(ComponentTree tree, ValueMap rootComponent) {
        super();
        this.tree = tree;
        this.rootComponent = rootComponent;
        this.add(this.rootComponent);
    }
}
