/*
 * Implementations decide how config properties become the map that getProperties returns; nothing
 * here fixes that.
 */
package com.apptimize;

import java.util.Map;

/** Device properties that a config sets and targeting rules read. */
public interface DeviceInfo {
    /** Takes the properties a config declares, evaluated in {@code context}. */
    void update(Map<String, Object> configProperties, EvalContext context);

    Map<String, Object> getProperties();
}
