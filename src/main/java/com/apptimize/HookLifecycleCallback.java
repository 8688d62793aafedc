/*
 * On every resume the activity's root view goes to the context's shared ViewHookInstaller.
 * getEventSource creates that installer on the first resume if nothing has made it yet.
 */
package com.apptimize;

import android.app.Activity;

// With hooks installed: a resumed activity's views are hooked, so that the items its containers
// create are reported.
class HookLifecycleCallback extends BaseActivityListener {
    final ComponentTree tree;

    HookLifecycleCallback(ComponentTree tree, Object unused) {
        this.tree = tree;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tree.hookContext.getEventSource().hookView(ViewUtils.getRootView(activity));
    }
}
