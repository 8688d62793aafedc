/*
 * Every key looks up to null.
 */
package com.apptimize;

// Lookup used when a key map is compared on its own: no values beyond those in the map.
class ComparisonContext implements ValueLookup {
    @Override
    public Object lookup(String key) {
        return null;
    }
}
