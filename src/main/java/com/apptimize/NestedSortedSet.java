/*
 * A raw TreeSet with natural ordering that keeps a final reference to its owning SortedSetOwner.
 */
package com.apptimize;

import java.util.TreeSet;

class NestedSortedSet extends TreeSet {
    final SortedSetOwner outer;

    NestedSortedSet(SortedSetOwner outer) {
        super();
        this.outer = outer;
    }
}
