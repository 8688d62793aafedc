/*
 * Uses the method registry inherited from MethodTable and ends in build. The state is named by its
 * target's simple class name and paired with a channel.
 */
package com.apptimize;

/** Builds the {@link ReplicatedState} that keeps a state object in step across the app's processes. */
class BridgeBuilder extends MethodTable<BridgeBuilder> {
    BridgeBuilder(LifecycleComponent target) {
        super(target);
    }

    // For a state object that follows the SDK state (StateManager): it names no channel of its own,
    // so its calls go through the environment's process manager.
    ReplicatedState build(ConfigCache config) {
        // Asks the platform for its bridge channel on each call.
        return build(Apptimize.platform.getBridgeChannel());
    }

    ReplicatedState build(ApptimizeManager channel) {
        // The target must be a LifecycleComponent for this cast to succeed.
        return new ReplicatedState(target.getClass().getSimpleName(), (LifecycleComponent) target, this, channel);
    }
}
