package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Builds the {@link Variable} that keeps a state object in step across the app's processes. */
class BridgeBuilder {
    private final LifecycleComponent target;
    private final Map<String, Method> methods = new HashMap<>();

    BridgeBuilder(LifecycleComponent target) {
        this.target = target;
    }

    /** Names a method of the target that the other processes replay. */
    BridgeBuilder register(String name, Method method) {
        methods.put(name, method);
        return this;
    }

    // For a state object that follows the SDK state (StateManager): it names no channel of its own,
    // so its calls go through the environment's process manager.
    Variable build(ConfigCache config) {
        return build(Apptimize.platform.getBridgeChannel());
    }

    Variable build(ApptimizeManager channel) {
        return new Variable(target.getClass().getSimpleName(), target, methods, channel);
    }
}
