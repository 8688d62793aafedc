/*
 * Forwards each Android activity lifecycle callback to the ActivityListener objects in the
 * runtime's listeners collection, in iteration order. Each callback reads AppState.flowFlag once
 * before looping; when it is set, delivery stops after the first listener. Bundle arguments are
 * dropped because listeners receive only the activity. The package constructor ignores its
 * DispatcherToken and delegates to the private one.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;

class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
	final ApptimizeRuntime runtime;

	private LifecycleDispatcher(ApptimizeRuntime runtime) {
		this.runtime = runtime;
	}

	/**
	 * A listener that throws stops delivery to the listeners after it, because nothing here
	 * catches the exception.
	 */
	public void onActivityCreated(Activity activity, Bundle bundle) {
		boolean flag = AppState.flowFlag;
		for (Iterator<ActivityListener> iterator = this.runtime.listeners.iterator(); iterator.hasNext();) {
			ActivityListener listener = iterator.next();
			listener.onActivityCreated(activity);
			if (flag) {
				break;
			}
		}
	}

	public void onActivityDestroyed(Activity activity) {
		boolean flag = AppState.flowFlag;
		for (Iterator<ActivityListener> iterator = this.runtime.listeners.iterator(); iterator.hasNext();) {
			ActivityListener listener = iterator.next();
			listener.onActivityDestroyed(activity);
			if (flag) {
				break;
			}
		}
	}

	public void onActivityPaused(Activity activity) {
		boolean flag = AppState.flowFlag;
		for (Iterator<ActivityListener> iterator = this.runtime.listeners.iterator(); iterator.hasNext();) {
			ActivityListener listener = iterator.next();
			listener.onActivityPaused(activity);
			if (flag) {
				break;
			}
		}
	}

	public void onActivityResumed(Activity activity) {
		boolean flag = AppState.flowFlag;
		for (Iterator<ActivityListener> iterator = this.runtime.listeners.iterator(); iterator.hasNext();) {
			ActivityListener listener = iterator.next();
			listener.onActivityResumed(activity);
			if (flag) {
				break;
			}
		}
	}

	/**
	 * The Bundle is not passed on, so listeners cannot add saved state through this callback.
	 */
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		boolean flag = AppState.flowFlag;
		for (Iterator<ActivityListener> iterator = this.runtime.listeners.iterator(); iterator.hasNext();) {
			ActivityListener listener = iterator.next();
			listener.onActivitySaveInstanceState(activity);
			if (flag) {
				break;
			}
		}
	}

	public void onActivityStarted(Activity activity) {
		boolean flag = AppState.flowFlag;
		for (Iterator<ActivityListener> iterator = this.runtime.listeners.iterator(); iterator.hasNext();) {
			ActivityListener listener = iterator.next();
			listener.onActivityStarted(activity);
			if (flag) {
				break;
			}
		}
	}

	public void onActivityStopped(Activity activity) {
		boolean flag = AppState.flowFlag;
		for (Iterator<ActivityListener> iterator = this.runtime.listeners.iterator(); iterator.hasNext();) {
			ActivityListener listener = iterator.next();
			listener.onActivityStopped(activity);
			if (flag) {
				break;
			}
		}
	}

	/**
	 * The token is never read; it only gives this constructor a signature that differs from the
	 * private one.
	 */
	LifecycleDispatcher(ApptimizeRuntime runtime, DispatcherToken token) {
		this(runtime);
	}
}
