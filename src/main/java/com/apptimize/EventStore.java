package com.apptimize;

public interface EventStore {
    StoreTransaction getRequest();
    WriteTransaction getSettings();
    void reset();
}
