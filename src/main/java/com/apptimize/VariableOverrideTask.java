package com.apptimize;

final class VariableOverrideTask extends BaseRunnable {
    final ApptimizeVar dynVar;
    final Object value;

    VariableOverrideTask(ApptimizeVar dynamicVariable, Object overriddenValue) {
        this.dynVar = dynamicVariable;
        this.value = overriddenValue;
    }

    @Override
    public void run() {
        TaskDispatcher.dispatchNow(new VariableOverrideAction(this));

    }
}
