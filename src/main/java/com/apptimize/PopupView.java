package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.List;

// A popup preview of a change list: the changes shown while it is up, the ones in force without it,
// and the callback that draws it over a view.
class PopupView {
    final List changes;
    final List baseChanges;
    final ViewBindingCallback callback;

    PopupView(List changes, List baseChanges, ViewBindingCallback callback) {
        this.changes = changes;
        this.baseChanges = baseChanges;
        this.callback = callback;
    }

    // The changes in force on the activity without the popup.
    List snapshot(Activity activity) {
        return baseChanges;
    }

    // Shows the popup for the change over the root view, or takes it back into the model when null.
    void apply(ImageChange change, View root) {
        if (change != null) {
            callback.bindView(this, root);
        } else {
            callback.bindModel(this);
        }
    }
}
