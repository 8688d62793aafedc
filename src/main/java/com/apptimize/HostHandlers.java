package com.apptimize;

// SKELETON owned by A5a: fill in or remove
class HostHandlers {
}
