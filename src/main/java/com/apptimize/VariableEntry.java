/*
 * Builds the object in its constructor; putOpt leaves out the value key entirely when the value is
 * null, so the editor sees only a name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One dynamic variable sent to the editor: its name and current value.
class VariableEntry extends JSONObject {
    final MessageDispatcher outer;

    VariableEntry(MessageDispatcher outer, ApptimizeVar variable, String name, Object value) throws JSONException {
        this.outer = outer;
        put("name", name);
        putOpt("value", value);
    }
}
