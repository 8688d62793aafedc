/*
 * Keeps one map per AttributeType inside an EnumMap and guards every access with the object's
 * lock. Readers return new maps built under that lock, so later writes never show through them.
 * The merging readers walk the EnumMap in AttributeType declaration order, so when two types share
 * a key the later type wins: a key set in both USER and USER_PROFILE reads as the USER_PROFILE
 * value.
 */
package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

// Targeting attributes, kept per AttributeType.
public class AttributeStore {
    private final Map<AttributeType, Map<String, Object>> attributes = new EnumMap<>(AttributeType.class);

    /** Adds the attributes (a null value removes its key); returns whether anything changed. */
    public synchronized boolean putAll(AttributeType type, Map<String, Object> values) {
        // Null or empty input returns false without creating a map for the type.
        if (values == null || values.isEmpty()) {
            return false;
        }
        Map<String, Object> current = attributes.get(type);
        if (current == null) {
            current = new HashMap<>();
            attributes.put(type, current);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object old = entry.getValue() == null ? current.remove(entry.getKey())
                    : current.put(entry.getKey(), entry.getValue());
            // A change counts only when the stored value differs from the new one: re-putting an
            // equal value, or removing a key that was absent, leaves changed false.
            if (old == null ? entry.getValue() != null : !old.equals(entry.getValue())) {
                changed = true;
            }
        }
        return changed;
    }

    public synchronized Object get(AttributeType type, String key) {
        Map<String, Object> current = attributes.get(type);
        return current == null ? null : current.get(key);
    }

    public synchronized void clear(AttributeType type) {
        attributes.remove(type);
    }

    public synchronized Map<String, Object> getByType(AttributeType type) {
        Map<String, Object> current = attributes.get(type);
        // Unlike getByKind's result, this copy is wrapped as unmodifiable.
        return current == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(current));
    }

    /** All attributes of the given kind, merged in AttributeType order. */
    public synchronized Map<String, Object> getByKind(AttributeKind kind) {
        Map<String, Object> merged = new HashMap<>();
        for (Map.Entry<AttributeType, Map<String, Object>> entry : attributes.entrySet()) {
            if (AttributeKind.of(entry.getKey()) == kind) {
                merged.putAll(entry.getValue());
            }
        }
        return merged;
    }

    /** The user attributes. */
    public Map<String, Object> getAllAttributes() {
        // Needs no lock of its own, since getByKind takes it.
        return getByKind(AttributeKind.USER);
    }

    /** The device, config and variant count attributes. */
    public Map<String, Object> getComputedAttributes() {
        return getByKind(AttributeKind.DEVICE);
    }

    /** Every stored attribute, merged in AttributeType order. */
    public synchronized Map<String, Object> getStoredAttributes() {
        Map<String, Object> merged = new HashMap<>();
        for (Map<String, Object> values : attributes.values()) {
            merged.putAll(values);
        }
        return merged;
    }
}
