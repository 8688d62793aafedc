/*
 * Runs a deferred bind of one object against whichever activity is current when the task runs,
 * going through the component tree's methods in a fixed order.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

// Binds an object's view (an adapter item) on the current activity.
class BindTask extends BaseRunnable {
    final ComponentTree outer;
    final Object target;
    final View view;
    final Integer position;

    BindTask(ComponentTree outer, Object target, View view, Integer position) {
        this.outer = outer;
        this.target = target;
        this.view = view;
        this.position = position;
    }

    @Override
    public void run() {
        Activity activity = outer.activityRunner.tracker.getActivity();
        // This is recorded before the activity checks, so the object's active state is kept even
        // when there is no activity or it is disabled.
        outer.recordActiveState(target, activity);
        if (activity == null || !outer.isActivityEnabled(activity)) {
            return;
        }
        // attributes of an earlier binding of the object are withdrawn first
        outer.updateObjectAttributes(target);
        // The view is attached last, only after the object's binder, targets and attributes are in
        // place.
        ExperimentBinder binder = outer.getObjectBinder(target, view, position);
        outer.getObjectTargets(target, position);
        outer.addObjectAttributes(target);
        outer.attachView(binder, view);
    }
}
