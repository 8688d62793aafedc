/*
 * The list is copied once in of, and after that only an index moves. tail is therefore cheap, and
 * every chain shares the same unmodifiable backing list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An immutable run of stages: the first one and the chain of those after it. */
final class Chain<T> {
    private final List<T> items;
    private final int start;

    private Chain(List<T> items, int start) {
        this.items = items;
        this.start = start;
    }

    static <T> Chain<T> of(List<T> items) {
        return new Chain<>(Collections.unmodifiableList(new ArrayList<>(items)), 0);
    }

    boolean isEmpty() {
        // The >= test keeps a chain already past the end reading as empty.
        return start >= items.size();
    }

    T head() {
        // On an empty chain this throws IndexOutOfBoundsException, so check isEmpty first.
        return items.get(start);
    }

    Chain<T> tail() {
        return new Chain<>(items, start + 1);
    }
}
