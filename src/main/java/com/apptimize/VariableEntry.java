package com.apptimize;

// SKELETON owned by A4: fill in or remove
class VariableEntry {
}
