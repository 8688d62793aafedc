package com.apptimize;

// Stages of a session.
enum SessionState {
    STARTING,
    RUNNING,
    PAUSED
}
