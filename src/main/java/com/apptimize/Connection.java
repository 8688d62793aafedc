package com.apptimize;

public interface Connection {
    StoreTransaction getRequest();
    DataCallback getSettings();
    void reset();
}
