package com.apptimize;

// SKELETON owned by A1: fill in or remove
class Event {
}
