/*
 * Wraps every element of a JSON array in a JsonNode-backed entry whose content is always an array.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// One element of a list value: a JSON array kept as a node whose items are its elements.
public class ListElement {
    final JsonNode array;

    ListElement(JsonNode array) {
        this.array = array;
    }

    // Each element of the array becomes an entry; an element that is not an array is kept as a one-item array.
    public static List<ListElement> toList(JSONArray array) throws JSONException {
        List<ListElement> list = new ArrayList<>();
        // An empty array yields an empty list; if get throws, the exception leaves the method and
        // the partial list is lost.
        for (int index = 0; index < array.length(); index++) {
            Object element = array.get(index);
            // E.g. [[1,2], 3] gives two entries holding [1,2] and [3]; an element that is
            // JSONObject.NULL becomes [null].
            if (!(element instanceof JSONArray)) {
                element = new JSONArray().put(element);
            }
            list.add(new ListElement(new JsonNode(element)));
        }
        return list;
    }
}
