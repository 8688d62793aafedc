/*
 * Each thread sees only its own count, which starts at zero. Callers must pair enter and exit for
 * the depth to stay right.
 */
package com.apptimize;

/**
 * Per-thread nesting depth of hooked calls being dispatched.
 */
class CallDepthCounter {
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>();

    private int[] counter() {
        int[] counter = depth.get();
        if (counter == null) {
            // A one-element array lets enter and exit change the count in place, with no further
            // ThreadLocal.set.
            counter = new int[1];
            depth.set(counter);
        }
        return counter;
    }

    void enter() {
        counter()[0]++;
    }

    void exit() {
        counter()[0]--;
    }

    int depth() {
        return counter()[0];
    }
}
