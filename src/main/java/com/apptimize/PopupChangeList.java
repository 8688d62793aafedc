/*
 * snapshot returns the very list the constructor got, not a copy.
 */
package com.apptimize;

import java.util.List;

// The change list a popup shows over a root view.
class PopupChangeList {
    final List changes;

    PopupChangeList(List changes) {
        this.changes = changes;
    }

    List snapshot() {
        return changes;
    }
}
