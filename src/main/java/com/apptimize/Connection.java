package com.apptimize;

public interface Connection {
    Request getRequest();
    DataCallback getSettings();
    void reset();
}
