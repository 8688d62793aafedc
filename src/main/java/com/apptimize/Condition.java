/*
 * Node of a condition tree, tested against an AllocationStage and exposing its child conditions.
 */
package com.apptimize;

import java.util.List;

public interface Condition {
    boolean matches(AllocationStage context);
    List<Condition> getChildren();
}
