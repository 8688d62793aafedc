package com.apptimize;

import android.widget.ListView;

// Properties of list views.
final class ListHandlers {
    private ListHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register("dividerHeight", ListView.class, Integer.class,
                new MethodTarget.Getter<ListView, Integer>() {
                    public Integer get(ListView view) { return view.getDividerHeight(); }
                },
                new Setter<Integer, ListView>() {
                    public void set(ListView view, Integer value) { view.setDividerHeight(value); }
                });
    }
}
