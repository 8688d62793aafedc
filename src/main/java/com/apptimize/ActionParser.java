/*
 * Turns a server response JSON object into an ordered list of ActionSpec objects. When the first
 * key is present, it adds a BucketAction and then one ExperimentAction for each remaining array
 * entry. Next come FeatureActions when the second key is present, and finally a single
 * ConfigAction built from the whole response when two further keys are both present. A response
 * with none of these keys yields an empty list. A nonzero ActionSpec.controlFlag nulls the bucket
 * and stops each loop after one element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionParser {

    /**
     * Key names looked up in the response, each produced by decode when the class loads and read
     * by fixed index below.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static final String className = ActionParser.class.getSimpleName();

    // Reverses the XOR masking of the stored string literals
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with period five over character positions; for example, position 7
            // gives 7 % 5 = 2 and uses 35. XOR with the same mask twice restores the input.
            switch (i % 5) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 10;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public static List<ActionSpec> parseActions(JSONObject response) throws JSONException {
        int flag = ActionSpec.controlFlag;
        final List<ActionSpec> actions = new ArrayList<ActionSpec>();

        if (response.has(STRINGS[4])) {
            JSONArray buckets = response.getJSONArray(STRINGS[2]);

            int i = 0;
            // An empty array yields a null candidate rather than letting getJSONObject throw.
            JSONObject bucket = buckets.length() <= i ? null : buckets.getJSONObject(i);
            if (BucketAction.isValid(bucket)) {
                // A valid first entry is consumed as the bucket
                i++;
                if (flag != 0) {
                    bucket = null;
                }
            } else {
                bucket = null;
            }
            // A BucketAction is always added once this section is present, holding null when the
            // first entry was not a valid bucket; that entry is then parsed below as an experiment
            // instead.
            actions.add(new BucketAction(bucket));

            while (i < buckets.length()) {
                ExperimentAction newExperiment = new ExperimentAction(buckets.getJSONObject(i));
                actions.add(newExperiment);
                // Entries whose type is EXPERIMENT are still kept, but they also log a warning.
                if (newExperiment.getType().equals(ActionType.EXPERIMENT)) {
                    ApptimizeLog.logWarning(
                            className, STRINGS[6]
                    );
                }
                i++;
                if (flag != 0) {
                    break;
                }
            }
        }

        if (response.has(STRINGS[5])) {
            JSONArray features = response.getJSONArray(STRINGS[1]);

            int i = 0;
            while (i < features.length()) {
                actions.add(new FeatureAction(features.getJSONObject(i)));
                i++;
                if (flag != 0) {
                    break;
                }
            }
        }

        // ConfigAction receives the whole response rather than a sub-array.
        if (response.has(STRINGS[3]) && response.has(STRINGS[0])) {
            actions.add(new ConfigAction(response));
        }

        return actions;
    }
}
