/*
 * Store transaction writes on queued events: replace or remove one by value, add a batch, and drop
 * uploaded ones.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public interface WriteTransaction extends StoreTransaction {
    public void replaceEvent(String oldValue, String newValue);
    public void removeEvent(String oldValue);
    public void addEvents(List<QueuedEvent> events);
    void removeUploaded(List<JSONObject> uploaded);
}
