package com.apptimize;

// Stand-in for the native method-hooking library (and its dex payload) that HookManager loads for
// this platform: the real payloads can't be had here, so it serves DefaultNativeLibs' empty ones.
class Api24NativeLibs extends DefaultNativeLibs {
}
