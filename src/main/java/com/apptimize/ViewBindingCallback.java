/*
 * A callback contract for binding a PopupView model to a view.
 */
package com.apptimize;

import android.view.View;

public interface ViewBindingCallback {
    public void bindView(PopupView model, View target);
    public void bindModel(PopupView target);
}
