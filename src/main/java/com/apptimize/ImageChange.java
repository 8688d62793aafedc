package com.apptimize;

import android.view.View;

import java.util.List;

// The change a popup shows over a root view.
class ImageChange {
    final PopupView popup;
    final View root;

    ImageChange(PopupView popup, View root) {
        this.popup = popup;
        this.root = root;
    }

    List snapshot() {
        return popup.changes;
    }
}
