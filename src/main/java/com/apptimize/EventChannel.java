package com.apptimize;

// The bus given to the event queue for events of other processes; the queue keeps it and does
// not post to it.
interface EventChannel {
}
