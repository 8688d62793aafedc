package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The event queues made in this process; each registers itself when made.
class QueueRegistry {
    private final List<EventUploadQueue> queues = new CopyOnWriteArrayList<EventUploadQueue>();

    void register(EventUploadQueue queue) {
        queues.add(queue);
    }
}
