/*
 * Holds the resumed activity and a first-in, first-out queue of callbacks, and every access
 * happens under the tracker's lock. A caller drains callbacks through poll, which hands them out
 * only while the activity it names is still the current one.
 */
package com.apptimize;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.Queue;

// The current (resumed) activity and the callbacks waiting for one.
class ActivityTracker {
    final ActivityRunner outer;
    private Activity current;
    private final Queue<ActivityCallback> pending = new ArrayDeque<>();

    ActivityTracker(ActivityRunner outer, Object unused) {
        this.outer = outer;
    }

    synchronized void resume(Activity activity) {
        current = activity;
    }

    synchronized void pause(Activity activity) {
        // Clears only for the recorded activity, so a late pause of an older activity that arrives
        // after a newer resume leaves the newer one current.
        if (current == activity) {
            current = null;
        }
    }

    synchronized Activity getActivity() {
        return current;
    }

    synchronized void add(ActivityCallback callback) {
        pending.add(callback);
    }

    // The next waiting callback, while the given activity is still the current one.
    synchronized ActivityCallback poll(Activity activity) {
        if (activity == null || activity != current) {
            return null;
        }
        // Returns null once the queue is empty.
        return pending.poll();
    }
}
