/*
 * Defines a Style that paints one solid color. createDrawable ignores its argument and returns a
 * new ColorDrawable of the stored color on each call. prepare does nothing, and getTypeName
 * returns a constant string built once at class load.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class ColorStyle extends Style {
    private int color;
    private static final String typeName = decode("");

    // Stored strings are XOR-ed with a repeating five-value key
    private static String decode(String value) {
        // Uses the same position-mod-5 XOR as the other decode helpers, but with this class's own
        // key values, and interns the result.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 70;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public ColorStyle(StylePerformer stylePerformer, int color) {
        super(stylePerformer);
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    public void prepare(StyleContext context) {
        // No-op
    }

    @Override
    public Drawable createDrawable(Style style) {
        // A new drawable on each call means callers can change one's bounds or alpha without
        // affecting another.
        return new ColorDrawable(color);
    }

    @Override
    public String getTypeName() {
        return typeName;
    }
}
