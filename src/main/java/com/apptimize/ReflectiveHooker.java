/*
 * A HookBackend whose hook, unhook and release do nothing and which reports no error detail. Every
 * state question reduces to HookManager.isLibraryLoaded, so initialize and finishInstall succeed
 * exactly when that library is loaded, whatever context or flag they get. The constructor keeps
 * neither of its arguments.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * HookBackend over the hooking class loaded from the dex payload. HookManager's code names that class's
 * methods only where it calls them itself (by hidden names: loading the native library, its init, its
 * events) and gives no name for the backend's own calls, so this backend makes none: it holds what
 * HookManager's calls establish, a backend that is loaded once HookManager has loaded the native library
 * into it. No run reaches it, since the dex class's name is hidden too.
 */
class ReflectiveHooker implements HookBackend {
    ReflectiveHooker(Class<?> dexClass, Analytics analytics) {
    }

    boolean prefersUniversalLibrary() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        // Read fresh on each call, so the answer follows HookManager's current state.
        return HookManager.isLibraryLoaded();
    }

    @Override
    public boolean initialize(Context context, boolean forced) {
        return isLoaded();
    }

    @Override
    public boolean finishInstall() {
        return isLoaded();
    }

    @Override
    public void release() {
    }

    @Override
    public String getErrorDetail() {
        return null;
    }

    @Override
    public void hook(Method method, int argCount, boolean verbose) {
    }

    @Override
    public void unhook(Method method) {
    }
}
