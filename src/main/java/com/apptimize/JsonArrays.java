package com.apptimize;

// SKELETON owned by A2a: fill in or remove
class JsonArrays {
}
