/*
 * Holds two parallel maps under one key, with every method locked on the instance so a key's
 * binder and target list are read and changed together. Callers get copies of the values and keys,
 * so they can iterate while other threads change the maps.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// The binders and target lists of the tree's activities, fragments or objects; with weak keys an
// entry goes when its key is collected.
class BinderMap<K> {
    private final Map<K, ExperimentBinder> binders;
    private final Map<K, List<ValueMap>> targets;

    BinderMap(boolean weakKeys) {
        // Both maps use the same kind of key, so with weak keys a collected key drops out of both.
        binders = weakKeys ? new WeakHashMap<K, ExperimentBinder>() : new HashMap<K, ExperimentBinder>();
        targets = weakKeys ? new WeakHashMap<K, List<ValueMap>>() : new HashMap<K, List<ValueMap>>();
    }

    synchronized ExperimentBinder getBinder(K key) {
        return binders.get(key);
    }

    synchronized void putBinder(K key, ExperimentBinder binder) {
        binders.put(key, binder);
    }

    synchronized List<ValueMap> getTargets(K key) {
        return targets.get(key);
    }

    synchronized void putTargets(K key, List<ValueMap> list) {
        targets.put(key, list);
    }

    synchronized List<ExperimentBinder> getBinders() {
        return new ArrayList<>(binders.values());
    }

    synchronized List<K> getKeys() {
        // Only keys that have a binder are listed. A key with targets alone is left out.
        return new ArrayList<>(binders.keySet());
    }

    synchronized ExperimentBinder remove(K key) {
        // The targets go too, so a later putBinder under the same key starts without the old list.
        targets.remove(key);
        return binders.remove(key);
    }
}
