/*
 * Registers three view properties with one instance per property, each holding a kind code that
 * selects its branch in get and set.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

// Properties of every view: alpha, visibility and background colour.
final class ViewHandlers extends PropertyHandler<View> {
    private static final int ALPHA = 0;
    private static final int VISIBILITY = 1;
    private static final int BACKGROUND_COLOR = 2;

    private final int kind;

    private ViewHandlers(int kind) {
        this.kind = kind;
    }

    static void register(HandlerRegistry registry) {
        registry.register("alpha", View.class, Float.class, new ViewHandlers(ALPHA));
        registry.register("visibility", View.class, Integer.class, new ViewHandlers(VISIBILITY));
        registry.register("backgroundColor", View.class, Integer.class, new ViewHandlers(BACKGROUND_COLOR));
    }

    @Override
    Object get(View view) {
        switch (kind) {
            case ALPHA:
                return view.getAlpha();
            case VISIBILITY:
                // Visibility is the raw int: VISIBLE 0, INVISIBLE 4, GONE 8.
                return view.getVisibility();
            default:
                Drawable background = view.getBackground();
                // Only a plain ColorDrawable has a readable colour; images, gradients or no
                // background read as null.
                return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : null;
        }
    }

    @Override
    void set(View view, Object value) {
        switch (kind) {
            case ALPHA:
                // Alpha must arrive as a Float and visibility as an Integer, as registered; other
                // types fail the cast.
                view.setAlpha((Float) value);
                break;
            case VISIBILITY:
                view.setVisibility((Integer) value);
                break;
            default:
                // Null clears the background, so a value read as null can be set back; a colour
                // goes through ColorStyle with the BACKGROUND performer.
                if (value == null) {
                    view.setBackground(null);
                } else {
                    new ColorStyle(StylePerformer.BACKGROUND, (Integer) value).applyTo(view);
                }
                break;
        }
    }
}
