package com.apptimize;

/**
 * Per-thread nesting depth of hooked calls being dispatched.
 */
class CallDepthCounter {
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    void enter() {
        depth.get()[0]++;
    }

    void exit() {
        depth.get()[0]--;
    }

    int depth() {
        return depth.get()[0];
    }
}
