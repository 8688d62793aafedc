package com.apptimize;

public interface ValueLookup {
    /**
     * Looks up a value having the given key
     * @param key Name of the value
     */
    Object lookup(String key);
}
