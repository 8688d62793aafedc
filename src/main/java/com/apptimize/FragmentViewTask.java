/*
 * Runs against the activity the tracker currently reports and does nothing if there is none or it
 * is disabled.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

// Binds a fragment's view on the current activity.
class FragmentViewTask extends BaseRunnable {
    final ComponentTree outer;
    final FragmentHolder fragment;
    final View view;

    FragmentViewTask(ComponentTree outer, FragmentHolder fragment, View view) {
        this.outer = outer;
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void run() {
        // The activity is read when the task runs, not when it was posted.
        Activity activity = outer.activityRunner.tracker.getActivity();
        if (activity == null || !outer.isActivityEnabled(activity)) {
            return;
        }
        // Order: get the fragment's binder for this activity and view, ask for the fragment's
        // targets, then attach the view to that binder.
        ExperimentBinder binder = outer.getFragmentBinder(activity, fragment, view);
        outer.getFragmentTargets(activity, fragment);
        outer.attachView(binder, view);
    }
}
