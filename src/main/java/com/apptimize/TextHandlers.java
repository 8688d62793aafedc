/*
 * Maps five text-view property names to one handler each. Every instance carries a kind code that
 * picks its branch in get and set, so one class serves all five properties.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

// Properties of text views: text, colour, size and gravity.
final class TextHandlers extends PropertyHandler<TextView> {
    private static final int TEXT = 0;
    private static final int COLOR = 1;
    private static final int SIZE = 2;
    private static final int HORIZONTAL_GRAVITY = 3;
    private static final int VERTICAL_GRAVITY = 4;

    private final int kind;

    private TextHandlers(int kind) {
        this.kind = kind;
    }

    static void register(HandlerRegistry registry) {
        // Each property gets its own instance, and the class argument names the value type that
        // set casts the value to.
        registry.register("text", TextView.class, CharSequence.class, new TextHandlers(TEXT));
        registry.register("textColor", TextView.class, Integer.class, new TextHandlers(COLOR));
        registry.register("textSize", TextView.class, Float.class, new TextHandlers(SIZE));
        registry.register("horizontalGravity", TextView.class, Integer.class, new TextHandlers(HORIZONTAL_GRAVITY));
        registry.register("verticalGravity", TextView.class, Integer.class, new TextHandlers(VERTICAL_GRAVITY));
    }

    @Override
    Object get(TextView view) {
        switch (kind) {
            case TEXT:
                // The text is returned as a String copy of the CharSequence, so spans are not part
                // of the value read.
                return view.getText().toString();
            case COLOR:
                return view.getCurrentTextColor();
            case SIZE:
                return view.getTextSize();
            case HORIZONTAL_GRAVITY:
                // Masking splits one gravity int into its axes: Gravity.CENTER (0x11) reads as
                // 0x01 here and as 0x10 in the vertical branch.
                return view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            default:
                return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        }
    }

    @Override
    void set(TextView view, Object value) {
        switch (kind) {
            case TEXT:
                view.setText((CharSequence) value);
                break;
            case COLOR:
                view.setTextColor((Integer) value);
                break;
            case SIZE:
                view.setTextSize((Float) value);
                break;
            case HORIZONTAL_GRAVITY:
                // Each gravity axis is written through GravityProperty with that axis value alone,
                // matching how get reads each axis separately.
                GravityProperty.HORIZONTAL.set(view, (Integer) value);
                break;
            default:
                GravityProperty.VERTICAL.set(view, (Integer) value);
                break;
        }
    }
}
