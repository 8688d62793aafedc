package com.apptimize;

/** Builds the {@link Variable} that keeps a state object in step across the app's processes. */
class BridgeBuilder extends MethodTable<BridgeBuilder> {
    BridgeBuilder(LifecycleComponent target) {
        super(target);
    }

    Variable build(ApptimizeManager channel) {
        return new Variable(target.getClass().getSimpleName(), (LifecycleComponent) target, this, channel);
    }
}
