package com.apptimize;

public interface Connection {
    Request2 getRequest();
    DataCallback getSettings();
    void reset();
}
