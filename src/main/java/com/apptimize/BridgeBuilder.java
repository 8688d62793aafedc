package com.apptimize;

/** Builds the {@link Variable} that keeps a state object in step across the app's processes. */
class BridgeBuilder extends MethodTable<BridgeBuilder> {
    BridgeBuilder(LifecycleComponent target) {
        super(target);
    }

    // For a state object that follows the SDK state (StateManager): it names no channel of its own,
    // so its calls go through the environment's process manager.
    Variable build(ConfigCache config) {
        return build(Apptimize.platform.getBridgeChannel());
    }

    Variable build(ApptimizeManager channel) {
        return new Variable(target.getClass().getSimpleName(), (LifecycleComponent) target, this, channel);
    }
}
