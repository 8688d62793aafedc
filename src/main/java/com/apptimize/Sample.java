/*
 * Base type for timestamped numeric samples that can be written to JSON and read back. toJson
 * writes the shared timestamp, value and type name, then lets the subclass add its own fields
 * through writeFields. fromJson reads the shared fields and picks one of five subclasses by
 * comparing the type string with entries of the keys table. Every JSON key used here comes from
 * that table, which is filled once when the class initializes.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Sample {
    public static boolean enabled;
    private final long timestamp;
    private final double value;
    static final String[] keys;

    protected abstract String typeName();

    protected abstract void writeFields(JSONObject object) throws JSONException;

    Sample(long timestamp, double value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    /**
     * A null sample becomes JSONObject.NULL so it can be stored in a JSONObject or JSONArray as an
     * explicit null.
     */
    public static Object toJsonOrNull(Sample sample) throws JSONException {
        if (sample == null) {
            return JSONObject.NULL;
        }
        return sample.toJson();
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public double getNumericValue() {
        return this.value;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(keys[1], this.timestamp);
        object.put(keys[2], this.value);
        object.put(keys[0], this.typeName());
        this.writeFields(object);
        return object;
    }

    // Builds the subclass named by type, read from the object when type is null
    public static Sample fromJson(JSONObject object, String type) throws JSONException {
        if (type == null) {
            // When the caller passes no type, it is read from the object; getString throws
            // JSONException if that key is absent.
            type = object.getString(keys[5]);
        }
        long timestamp = object.getLong(keys[6]);
        double value = object.getDouble(keys[12]);
        if (keys[8].equals(type)) {
            return new TextValue(timestamp, value, object.getString(keys[15]));
        }
        if (keys[14].equals(type)) {
            String text = null;
            // The text stays null when the field is missing or JSON null, because isNull is true
            // in both cases.
            if (!object.isNull(keys[16])) {
                text = object.getString(keys[18]);
            }
            return new OptionalTextValue(timestamp, value, text);
        }
        if (keys[9].equals(type)) {
            Integer number = null;
            // The number is boxed so that an absent value stays null instead of turning into zero.
            if (!object.isNull(keys[19])) {
                number = object.getInt(keys[4]);
            }
            return new IntValue(timestamp, value, number);
        }
        if (keys[17].equals(type)) {
            Double decimal = null;
            if (!object.isNull(keys[3])) {
                decimal = object.getDouble(keys[13]);
            }
            return new DoubleValue(timestamp, value, decimal);
        }
        if (keys[7].equals(type)) {
            // optJSONArray returns null for a missing or non-array field, which is replaced by an
            // empty array so toList always gets an array.
            JSONArray array = object.optJSONArray(keys[10]);
            return new ListValue(timestamp, value, ListElement.toList(array == null ? new JSONArray() : array));
        }
        // An unrecognised type ends in a JSONException, never a null result.
        throw new JSONException(keys[11]);
    }

    static {
        // Decodes the twenty JSON keys in order
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[20];
        // Each character is XORed with one of five masks, chosen by its position modulo 5, and
        // interned, producing the fixed table of twenty keys that fromJson and toJson index into.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int pos = 0;
            while (pos < length) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 64;
                        break;
                    case 1:
                        mask = 107;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        keys = decoded;
    }
}
