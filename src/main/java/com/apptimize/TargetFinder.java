/*
 * Hands lookups to the HandlerRegistry and serializes the readable properties of a view into a
 * JSONArray.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Finds the properties of a view in the handler registry.
class TargetFinder {
    private final HandlerRegistry registry;

    TargetFinder(HandlerRegistry registry) {
        this.registry = registry;
    }

    MethodTarget<?, ?, ?> findTarget(View view, String name) {
        return registry.find(view, name);
    }

    // One object per property with its name and current value, under ViewBinding's keys.
    JSONArray getProperties(View view) throws JSONException {
        JSONArray properties = new JSONArray();
        for (MethodTarget<?, ?, ?> target : registry.getTargets(view)) {
            Object value;
            try {
                value = target.getValue(view);
            } catch (TargetAccessException e) {
                // A property whose getter fails is left out, so the array holds only readable
                // properties and one failure does not stop the rest.
                continue;
            }
            JSONObject property = new JSONObject();
            property.put(ViewBinding.STRINGS[5], target.getName());
            // JSONObject.NULL keeps the value key present, since org.json's put with a null value
            // removes the key.
            property.put(ViewBinding.STRINGS[6], value == null ? JSONObject.NULL : value);
            properties.put(property);
        }
        return properties;
    }
}
