package com.apptimize;

// Answer to a request for the session lock: granted, or refused (try again later).
interface Event2 {
    void onStateChange();

    void onTimeout();
}
