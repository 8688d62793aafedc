/*
 * Applies an integer gravity to a TextView by passing Android's horizontal gravity mask to the
 * inherited setGravityBits.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

class HorizontalGravityImpl extends GravityProperty {
    HorizontalGravityImpl(Object unused) {
    }

    @Override
    public void set(TextView view, Integer value) {
        setGravityBits(view, value, Gravity.HORIZONTAL_GRAVITY_MASK);
    }
}
