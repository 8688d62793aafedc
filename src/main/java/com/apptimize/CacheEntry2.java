/*
 * A plain mutable holder for one cache entry: a key, flags, a value and a weight.
 */
package com.apptimize;

class CacheEntry2 {
    public CacheEntry2(String key, int flags, String value, int weight) {
        this.key = key;
        this.flags = flags;
        this.value = value;
        this.weight = weight;
    }

    public String key;
    public int flags;
    public String value;
    public int weight;
}
