/*
 * Serializes a Record as a JSON object with three fields: its values converted through
 * JsonNode.toJsonValue, its id, and its metadata. The field names come from a table that the
 * static initializer builds once.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class RecordJson extends JSONObject {
    final Record record;
    private static final String[] keyNames;

    static {
        // Decodes the three key names in order
        String[] encoded = {"", "", ""};
        String[] decoded = new String[3];
        // Each character is XORed with one of five masks, chosen by its position modulo 5, and the
        // result is interned.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int pos = 0;
            while (pos < length) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 96;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 21;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        keyNames = decoded;
    }

    RecordJson(Record record) throws JSONException {
        super();
        this.record = record;
        // put throws JSONException on a null key, and the constructor passes that exception on to
        // the caller.
        this.put(keyNames[1], JsonNode.toJsonValue(this.record.values));
        this.put(keyNames[0], this.record.id);
        this.put(keyNames[2], this.record.metadata);
    }
}
