package com.apptimize;

public interface EventListener {
    void onEvent(Event event);
}
