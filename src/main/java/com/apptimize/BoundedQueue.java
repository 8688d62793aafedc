/*
 * Both methods hold the instance lock, so adds and drains from different threads do not
 * interleave.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

// A first-in first-out queue of at most `capacity` entries; a full queue drops its oldest entry.
class BoundedQueue<T> {
    private final int capacity;
    private final ArrayDeque<T> entries = new ArrayDeque<T>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T entry) {
        // With a capacity of 3, adding a, b, c and d evicts a and leaves b, c, d.
        if (entries.size() == capacity) {
            entries.poll();
        }
        entries.add(entry);
    }

    // Empties the queue, returning its entries oldest first.
    synchronized List<T> drain() {
        // Copies the entries before clearing, so the caller owns the returned list.
        List<T> drained = new ArrayList<T>(entries);
        entries.clear();
        return drained;
    }
}
