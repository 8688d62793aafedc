/*
 * onOpen hands over the Transport to write on; onMessage gets each frame's text; onClose ends the
 * calls.
 */
package com.apptimize;

// Hears one socket connection made by a SocketConnector: its opening, each text frame, its end.
interface SocketListener {
    void onOpen(Transport transport);

    void onMessage(String text);

    void onClose();
}
