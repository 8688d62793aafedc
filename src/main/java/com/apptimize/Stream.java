package com.apptimize;

// Hears one socket connection made by a SocketConnector: its opening, each text frame, its end.
interface Stream {
    void onOpen(Transport transport);

    void onMessage(String text);

    void onClose();
}
