/*
 * HookManager drives a backend through these calls: load and setup, then hook and unhook single
 * methods, then release. getErrorDetail gives a failure's detail.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The loaded method-hooking backend, as HookManager drives it.
 */
interface HookBackend {
    boolean isLoaded();

    boolean initialize(Context context, boolean forced);

    boolean finishInstall();

    void release();

    String getErrorDetail();

    void hook(Method method, int argCount, boolean verbose);

    void unhook(Method method);
}
