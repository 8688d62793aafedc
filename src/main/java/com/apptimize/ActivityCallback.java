/*
 * Waits in ActivityTracker's queue until an activity is current; run is given that activity.
 */
package com.apptimize;

import android.app.Activity;

// Work to run on the current activity.
abstract class ActivityCallback {
    abstract void run(Activity activity);
}
