package com.apptimize;

// SKELETON owned by A2b: fill in or remove
class TrackedKeys {
}
