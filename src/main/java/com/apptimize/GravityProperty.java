/*
 * Gravity setters for TextView, with one shared instance for horizontal gravity and one for
 * vertical gravity.
 */
package com.apptimize;

import android.widget.TextView;

public abstract class GravityProperty implements Setter<Integer, TextView> {
    static void setGravityBits(TextView view,  int flags, int mask) {
        // Only the masked bits change: gravity 0x11, mask 0x07 and flags 0x05 give 0x10 | 0x05 =
        // 0x15.
        view.setGravity((view.getGravity() & ~mask) | (flags & mask));
    }

    public static final GravityProperty HORIZONTAL = new HorizontalGravityImpl(null);
    public static final GravityProperty VERTICAL = new VerticalGravityImpl(null);
}
