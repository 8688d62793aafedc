/*
 * Sets a text view's vertical gravity by passing the new value with Gravity.VERTICAL_GRAVITY_MASK
 * to the inherited setGravityBits.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

class VerticalGravityImpl extends GravityProperty {
    VerticalGravityImpl(Object unused) {
    }

    @Override
    public void set(TextView view, Integer value) {
        setGravityBits(view, value, Gravity.VERTICAL_GRAVITY_MASK);
    }
}
