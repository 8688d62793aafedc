/*
 * A binding factory that hooks each view before the parent factory binds it, but only while
 * HookManager reports hooks installed. It creates one ViewHookInstaller from its stored class
 * loader and analytics. createBinding and HookLifecycleCallback both go through getEventSource, so
 * they share that single instance.
 */
package com.apptimize;

import android.view.View;

/**
 * The binding factory of a ComponentTree, which also owns the view hooks (the event source):
 * while method hooks are installed, each view it binds is offered to them.
 */
class HookContext extends BindingFactory {
    static boolean stopFlag;

    final ClassLoader loader;
    final Analytics analytics;
    private ViewHookInstaller eventSource;

    HookContext(ClassLoader loader, HandlerRegistry registry, ActivityRunner runner,
                HookEventHandler handler, Analytics analytics) {
        super(registry, runner, handler);
        this.loader = loader;
        this.analytics = analytics;
    }

    ActivityRunner getActivityRunner() {
        return getRunner();
    }

    // Created on first use, so only when hooks are wanted
    synchronized ViewHookInstaller getEventSource() {
        // The instance lock makes a race between the first callers yield one installer rather than
        // two.
        if (eventSource == null) {
            eventSource = new ViewHookInstaller(this, loader, analytics);
        }
        return eventSource;
    }

    @Override
    LifecycleListener createBinding(View view, BindingTreeNode parent, int index) {
        // The check runs for each binding, so a view bound before installation is not hooked by
        // this path.
        if (HookManager.isInstalled()) {
            getEventSource().hookView(view);
        }
        return super.createBinding(view, parent, index);
    }
}
