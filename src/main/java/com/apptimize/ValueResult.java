/*
 * Base for typed configuration values with a JSON round trip. toJson tags each object with the
 * subclass's simple name, and fromJson reads that tag back to choose StringResult, TextResult,
 * IntResult or DoubleResult.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A named value of the configuration: a variable's or a code block's value for this device.
abstract class ValueResult extends ResultItem {
    private static final String KIND = "kind";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    private static final String DEFAULT = "isDefault";
    private static final String VISIBILITY = "visibility";

    private final String key;
    private final Object value;
    private final boolean defaultValue;
    private final Visibility visibility;

    ValueResult(String key, Object value, boolean defaultValue, Visibility visibility, Scope scope) {
        this.key = key;
        this.value = value;
        this.defaultValue = defaultValue;
        this.visibility = visibility;
    }

    // The value's type, compared with the type of the ApptimizeVar read (ApptimizeVar.TYPE_*).
    abstract String getType();

    String getKey() {
        return key;
    }

    Object getValue() {
        return value;
    }

    // A result marked default leaves the variable at the app's default.
    boolean isDefaultValue() {
        return defaultValue;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KIND, getClass().getSimpleName());
        json.put(KEY, key);
        // A null value is written as JSONObject.NULL, so the key stays present and fromJson's
        // isNull check reads it back as null.
        json.put(VALUE, value == null ? JSONObject.NULL : value);
        json.put(DEFAULT, defaultValue);
        // Visibility is omitted when null, and fromJson then leaves it null.
        if (visibility != null) {
            json.put(VISIBILITY, visibility.name());
        }
        return json;
    }

    static ValueResult fromJson(JSONObject json) throws JSONException {
        String kind = json.getString(KIND);
        String key = json.getString(KEY);
        Object value = json.isNull(VALUE) ? null : json.get(VALUE);
        // A missing isDefault reads as false.
        boolean isDefault = json.optBoolean(DEFAULT);
        // The enum name round-trips through name() and valueOf; an unknown name throws
        // IllegalArgumentException, not JSONException.
        Visibility visibility = json.has(VISIBILITY) ? Visibility.valueOf(json.getString(VISIBILITY)) : null;
        if (kind.equals(StringResult.class.getSimpleName())) {
            return new StringResult(key, (String) value, isDefault, visibility, null);
        } else if (kind.equals(TextResult.class.getSimpleName())) {
            return new TextResult(key, (String) value, isDefault, visibility, null);
        } else if (kind.equals(IntResult.class.getSimpleName())) {
            // JSON may hand back any Number type, so the value is narrowed through Number: a
            // stored 7 becomes Integer 7 here, or Double 7.0 for DoubleResult.
            return new IntResult(key, value == null ? null : ((Number) value).intValue(), isDefault, visibility, null);
        } else if (kind.equals(DoubleResult.class.getSimpleName())) {
            return new DoubleResult(key, value == null ? null : ((Number) value).doubleValue(), isDefault, visibility, null);
        }
        // Any other kind tag, including a subclass not listed above, fails here with the tag as
        // the message.
        throw new JSONException(kind);
    }
}
