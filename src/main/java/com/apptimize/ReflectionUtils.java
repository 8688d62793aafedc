package com.apptimize;

// SKELETON owned by A5b: fill in or remove
class ReflectionUtils {
}
