/*
 * Ties the service binding to the transport. A connection wraps the binder in a Messenger and
 * sends the greeting, and a disconnection resets the transport's connection state.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

// Follows the binding to ApptimizeService: greets the service once bound, forgets it when it goes away.
class ConnectionListener implements ServiceConnection {
    final ServiceEventTransport transport;

    ConnectionListener(ServiceEventTransport transport) {
        this.transport = transport;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The messenger must be set before sendHello, so that the greeting travels over this new
        // binding.
        transport.serviceMessenger = new Messenger(service);
        transport.sendHello();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        transport.resetConnection();
    }
}
