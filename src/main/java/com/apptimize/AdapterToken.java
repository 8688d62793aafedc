/*
 * The only constructor is private, so no instance can be made and null is the only value a
 * parameter of this type can take.
 */
package com.apptimize;

// Marks TrackerAdapter's package constructor; callers pass null.
final class AdapterToken {
    private AdapterToken() {
    }
}
