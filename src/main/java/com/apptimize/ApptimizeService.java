/*
 * Returns the IBinder of the manager's Messenger to each client; while the manager has no
 * Messenger, onBind returns null and the bind gets no binder.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

// The service that the app's processes bind to: its binder reaches the broker of the manager
// that runs in the service's process.
public class ApptimizeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        Messenger messenger = Apptimize.platform.getManager().getMessenger();
        return messenger == null ? null : messenger.getBinder();
    }
}
