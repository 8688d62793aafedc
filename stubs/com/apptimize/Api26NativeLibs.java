package com.apptimize;

// Stand-in for the native method-hooking library (and its dex payload) that HookManager loads.
// The real payloads can't be had or rebuilt here, so every payload is empty.
class Api26NativeLibs {
    static String arm() {
        return "";
    }

    static String arm64() {
        return "";
    }

    static String x86() {
        return "";
    }

    static String x86_64() {
        return "";
    }
}
