/*
 * Each run builds a new chain: a StringResponseParser for the parent's client and URL inside a
 * KeySetParser, answered by a KeySetResponseHandler bound to this task.
 */
package com.apptimize;

// Runs one key-set request of a KeyRequestClient.
class RequestTask extends BaseRunnable {
    final KeyRequestClient parent;

    RequestTask(KeyRequestClient parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.apiClient.fetch(new KeyRequestClient.KeySetParser(
                new StringResponseParser(parent.apiClient, parent.url, KeyRequestClient.TAG)), new KeySetResponseHandler(this));
    }
}
