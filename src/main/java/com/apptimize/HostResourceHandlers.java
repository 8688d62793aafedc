/*
 * One class serves two properties, told apart by kind: textResource on TextViews and imageResource
 * on ImageViews. get returns the CharSequence or Drawable currently shown. set takes either a
 * Number resource id, which it resolves, or an already-resolved CharSequence or Drawable, which is
 * how a value read earlier is put back.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// Properties set from resources the host provides: text and images by resource id. The text or image
// the view shows is what is read, and what is set back when the change goes.
final class HostResourceHandlers extends PropertyHandler<View> {
    /**
     * Each instance is fixed to one kind at registration, and that kind selects the branch in both
     * get and set.
     */
    private static final int TEXT = 0;
    private static final int IMAGE = 1;

    private final int kind;
    private final Resources resources;
    private final ResourceHost host;

    private HostResourceHandlers(int kind, Resources resources, ResourceHost host) {
        this.kind = kind;
        this.resources = resources;
        this.host = host;
    }

    static void register(HandlerRegistry registry, Resources resources, ResourceHost host) {
        registry.register("textResource", TextView.class, Object.class, new HostResourceHandlers(TEXT, resources, host));
        registry.register("imageResource", ImageView.class, Object.class, new HostResourceHandlers(IMAGE, resources, host));
    }

    @Override
    Object get(View view) {
        return kind == TEXT ? ((TextView) view).getText() : ((ImageView) view).getDrawable();
    }

    @Override
    void set(View view, Object value) {
        if (kind == TEXT) {
            TextView text = (TextView) view;
            // Text ids resolve through the Resources given at registration, while drawable ids
            // resolve through the host's resources with the view's theme. A value that is neither
            // a Number nor of the expected type fails its cast with ClassCastException.
            text.setText(value instanceof Number ? resources.getText(((Number) value).intValue()) : (CharSequence) value);
        } else if (value instanceof Number) {
            ((ImageView) view).setImageDrawable(host.getResources().getDrawable(((Number) value).intValue(), view.getContext().getTheme()));
        } else {
            ((ImageView) view).setImageDrawable((Drawable) value);
        }
    }
}
