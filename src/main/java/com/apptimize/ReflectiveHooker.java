package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * HookBackend over the static methods of the hooking class loaded from the dex payload.
 */
class ReflectiveHooker implements HookBackend {
    static final String TAG = ReflectiveHooker.class.getSimpleName();
    final Class<?> dexClass;
    final Analytics analytics;
    private String errorDetail;

    ReflectiveHooker(Class<?> dexClass, Analytics analytics) {
        this.dexClass = dexClass;
        this.analytics = analytics;
    }

    // Calls a static method of the dex class; a failure is kept as the error detail and gives null
    Object call(String name, Class<?>[] types, Object... args) {
        try {
            return dexClass.getMethod(name, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            errorDetail = String.valueOf(e.getCause());
            analytics.getReporter().reportFailure(TAG, name, DeviceIdentity.describe(e.getCause()));
        } catch (ReflectiveOperationException e) {
            errorDetail = e.toString();
            ApptimizeLog.logErrorWithThrowable(TAG, name, e);
        }
        return null;
    }

    boolean callBoolean(String name, Class<?>[] types, Object... args) {
        return Boolean.TRUE.equals(call(name, types, args));
    }

    boolean prefersUniversalLibrary() {
        return callBoolean("prefersUniversalLibrary", new Class<?>[0]);
    }

    @Override
    public boolean isLoaded() {
        return callBoolean("isLoaded", new Class<?>[0]);
    }

    @Override
    public boolean initialize(Context context, boolean forced) {
        return callBoolean("initialize", new Class<?>[]{Context.class, boolean.class}, context, forced);
    }

    @Override
    public boolean finishInstall() {
        return callBoolean("finishInstall", new Class<?>[0]);
    }

    @Override
    public void release() {
        call("release", new Class<?>[0]);
    }

    @Override
    public String getErrorDetail() {
        return errorDetail;
    }

    @Override
    public void hook(Method method, int argCount, boolean verbose) {
        call("hook", new Class<?>[]{Method.class, int.class, boolean.class}, method, argCount, verbose);
    }

    @Override
    public void unhook(Method method) {
        call("unhook", new Class<?>[]{Method.class}, method);
    }
}
