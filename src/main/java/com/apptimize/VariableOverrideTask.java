/*
 * Pairs an ApptimizeVar with an override value of any type and, on run, passes both to
 * TaskDispatcher.dispatchNow inside a VariableOverrideAction.
 */
package com.apptimize;

final class VariableOverrideTask extends BaseRunnable {
    final ApptimizeVar variable;
    final Object value;

    VariableOverrideTask(ApptimizeVar dynamicVariable, Object overriddenValue) {
        this.variable = dynamicVariable;
        this.value = overriddenValue;
    }

    @Override
    public void run() {
        TaskDispatcher.dispatchNow(new VariableOverrideAction(this));

    }
}
