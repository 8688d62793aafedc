package com.apptimize;

final class SetUserIdDispatchTask extends BaseRunnable {
    final String customerUserId;

    SetUserIdDispatchTask(String cid) {
        this.customerUserId = cid;
    }

    @Override
    public void run() {
        TaskDispatcher.dispatchNow(new SetUserIdTask(this));
    }
}
