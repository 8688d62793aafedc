package com.apptimize;

import android.content.Context;

/**
 * HookBackend for devices before API 21: the older dex class hooks as soon as it is loaded,
 * so it has no separate initialization or finishing step.
 */
class LegacyHooker extends ReflectiveHooker {
    LegacyHooker(Class<?> dexClass, Analytics analytics) {
        super(dexClass, analytics);
    }

    @Override
    public boolean initialize(Context context, boolean forced) {
        return isLoaded();
    }

    @Override
    public boolean finishInstall() {
        return isLoaded();
    }
}
