package com.apptimize;

import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.TextView;

// Properties set from resources the host provides: text and images by resource id.
final class HostResourceHandlers {
    private HostResourceHandlers() {
    }

    static void register(HandlerRegistry registry, final Resources resources, final ResourceHost host) {
        registry.register("textResource", TextView.class, Integer.class,
                new MethodTarget.Getter<TextView, Integer>() {
                    public Integer get(TextView view) { return null; }
                },
                new Setter<Integer, TextView>() {
                    public void set(TextView view, Integer value) {
                        if (value != null) {
                            view.setText(resources.getText(value));
                        }
                    }
                });
        registry.register("imageResource", ImageView.class, Integer.class,
                new MethodTarget.Getter<ImageView, Integer>() {
                    public Integer get(ImageView view) { return null; }
                },
                new Setter<Integer, ImageView>() {
                    public void set(ImageView view, Integer value) {
                        if (value != null) {
                            view.setImageDrawable(host.getResources().getDrawable(value, view.getContext().getTheme()));
                        }
                    }
                });
    }
}
