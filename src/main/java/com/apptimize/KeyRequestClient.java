package com.apptimize;

// SKELETON owned by A3: fill in or remove
class KeyRequestClient {
}
