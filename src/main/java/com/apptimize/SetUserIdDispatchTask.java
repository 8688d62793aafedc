/*
 * Holds a customer user id and, on run, passes itself inside a SetUserIdTask to
 * TaskDispatcher.dispatchNow, which applies the id.
 */
package com.apptimize;

final class SetUserIdDispatchTask extends BaseRunnable {
    final String customerUserId;

    SetUserIdDispatchTask(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    @Override
    public void run() {
        TaskDispatcher.dispatchNow(new SetUserIdTask(this));
    }
}
