package com.apptimize;

import android.app.Activity;

// With hooks installed: a resumed activity's views are hooked, so that the items its containers
// create are reported.
class HookLifecycleCallback implements ActivityListener {
    final ComponentTree tree;

    HookLifecycleCallback(ComponentTree tree, Object unused) {
        this.tree = tree;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tree.hookContext.getEventSource().hookView(ViewUtils.getRootView(activity));
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
