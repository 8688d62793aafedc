/*
 * readAll returns the stored events as JSON objects, and count returns how many there are.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A transaction on the event store: read what it holds, then commit and close.
interface StoreTransaction {
    List<JSONObject> readAll();

    int count();

    void commit();

    void close();
}
