/*
 * Registers methods through the inherited table. build then wraps that table itself, not a copy,
 * with the chosen channel.
 */
package com.apptimize;

// Collects the methods of a target that a BridgeInvoker may call by name.
class BridgeInvokerBuilder extends MethodTable<BridgeInvokerBuilder> {
    BridgeInvokerBuilder(Object target) {
        super(target);
    }

    BridgeInvoker build(ApptimizeManager channel) {
        return new BridgeInvoker(this, channel);
    }
}
