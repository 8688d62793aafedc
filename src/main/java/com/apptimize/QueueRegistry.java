/*
 * register does nothing with the queue it is given.
 */
package com.apptimize;

// Where each event queue registers itself when made; nothing in the library reads the queues back.
class QueueRegistry {
    void register(EventUploadQueue queue) {
    }
}
