/*
 * Supplies the session's tag sets, keyed by name, for targeting rules.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/** Gives the tag sets of the current session, which targeting rules read. */
public interface SessionInfo {
    Map<String, Set<String>> current();
}
