/*
 * Builds an ApptimizeRuntime from the application context and the class loader of the second
 * context, then publishes it through the shared AtomicReference so the creating thread can read it
 * once run has finished.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class CreateManagerTask extends BaseRunnable {
    final Context appContext;
    final Context context;
    final AtomicReference managerReference;
    
    CreateManagerTask(final Context appContext, final Context context, final AtomicReference managerReference) {
        this.appContext = appContext;
        this.context = context;
        this.managerReference = managerReference;
    }
    
    @Override
    public void run() {
        // The cast throws ClassCastException if appContext is not an Application, and in that case
        // the reference is left unchanged.
        this.managerReference.set(new ApptimizeRuntime((Application)this.appContext, this.context.getClassLoader()));
    }
}
