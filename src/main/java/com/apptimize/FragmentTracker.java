package com.apptimize;

import android.view.View;

// Follows fragments for the tree: a created view is bound, a removed fragment dropped, and a
// fragment shown at a new pager position rebound to that position.
class FragmentTracker {
    final ComponentTree owner;

    FragmentTracker(ComponentTree owner) {
        this.owner = owner;
    }

    void onViewCreated(Object fragment, View view) {
        owner.scheduleFragmentView(new FragmentHolder(fragment), view);
    }

    void onRemoved(Object fragment) {
        owner.removeFragment(new FragmentHolder(fragment));
    }

    void onPageShown(Object fragment, int position) {
        ExperimentBinder binder = owner.fragmentNodes.getBinder(new FragmentHolder(fragment));
        if (binder != null) {
            owner.activityRunner.runWhenActive(new FragmentNodeTask(this, fragment, position, binder));
        }
    }
}
