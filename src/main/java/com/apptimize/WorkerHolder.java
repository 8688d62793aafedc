/*
 * A LazyFactory whose getTask() returns a Runnable that calls get(), so the value can be created
 * on whichever thread runs that task.
 */
package com.apptimize;

// A store opened lazily; getTask() opens it ahead of use on a worker.
abstract class WorkerHolder<T> extends LazyFactory<T> {

    // The store this holder opens, for the event queue (an EventStore).
    EventStore getDatabase() {
        // Throws ClassCastException if the factory's value is not an EventStore.
        return (EventStore) get();
    }

    Runnable getTask() {
        return new OpenTask(this);
    }

    // Opens the holder's store.
    static final class OpenTask extends BaseRunnable {
        final WorkerHolder<?> holder;

        OpenTask(WorkerHolder<?> holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            holder.get();
        }
    }
}
