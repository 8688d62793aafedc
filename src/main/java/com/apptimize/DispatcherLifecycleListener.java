/*
 * Counts started activities and toggles the dispatcher's suspended state only on the transitions
 * from 0 to 1 and from 1 to 0.
 */
package com.apptimize;

import android.app.Activity;

// Keeps the editor connection to the time the app is in the foreground: open while one of its activities is
// started, closed once the last one has stopped. A pause and resume inside the foreground leaves it open.
class DispatcherLifecycleListener extends BaseActivityListener {
    final MessageDispatcher outer;
    private int started;

    DispatcherLifecycleListener(MessageDispatcher outer, Void unused) {
        this.outer = outer;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old count. The first start, from 0, resumes the connection;
        // a second activity starting, from 1 to 2, changes nothing.
        if (started++ == 0) {
            outer.setSuspended(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The positive check keeps a stop without a matching start from taking the count below
        // zero.
        if (started > 0 && --started == 0) {
            outer.setSuspended(true);
        }
    }
}
