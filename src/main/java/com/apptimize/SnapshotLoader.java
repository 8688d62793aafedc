/*
 * Turns a stored snapshot file back into a StateSnapshot. load first checks that the argument is
 * an existing File. It then parses the whole text as one JSON array, rebuilds each collection part
 * by its index and passes them all to the StateSnapshot constructor. Variable maps go through
 * values, which parses each entry with ResultItem.parse. Any read, parse or cast failure is
 * logged, sent to the analytics error reporter and turned into a null result.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores a snapshot kept in a file as a JSON array of its parts, in the order of StateSnapshot's
 * constructor: session, variables, feature variables, test ids, tracked ids, matched keys, flags.
 */
final class SnapshotLoader {
    private static final String TAG = SnapshotLoader.class.getSimpleName();

    private SnapshotLoader() {
    }

    /** The snapshot in {@code stored} (a file), or null when there is none or it cannot be read. */
    static StateSnapshot load(Object stored, Analytics analytics) {
        // An argument that is not a File, or a file missing on disk, means there is no snapshot;
        // null comes back without any report.
        if (!(stored instanceof File) || !((File) stored).exists()) {
            return null;
        }
        File file = (File) stored;
        try {
            // The file is read whole as UTF-8 text; a part missing at an expected index, or of the
            // wrong JSON type, raises JSONException and load ends with null.
            JSONArray parts = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Map<String, Long> testIds = new HashMap<>();
            JSONObject ids = parts.getJSONObject(3);
            for (Iterator<String> keys = ids.keys(); keys.hasNext(); ) {
                String key = keys.next();
                testIds.put(key, ids.getLong(key));
            }
            Set<Long> tracked = new HashSet<>();
            JSONArray trackedArray = parts.getJSONArray(4);
            for (int index = 0; index < trackedArray.length(); index++) {
                tracked.add(trackedArray.getLong(index));
            }
            Set<String> matched = new HashSet<>();
            JSONArray matchedArray = parts.getJSONArray(5);
            for (int index = 0; index < matchedArray.length(); index++) {
                matched.add(matchedArray.getString(index));
            }
            return new StateSnapshot(SessionRecord.fromJson(parts.getJSONObject(0), analytics),
                    values(parts.getJSONObject(1), analytics), values(parts.getJSONObject(2), analytics), testIds, tracked,
                    matched, JsonNode.fromJsonArray(parts.getJSONArray(6)));
        } catch (IOException e) {
            report(file, e, analytics);
        } catch (JSONException e) {
            report(file, e, analytics);
        } catch (ClassCastException e) {
            report(file, e, analytics);
        }
        // Every caught failure falls through to null after being reported, so callers treat a
        // broken file like a missing one.
        return null;
    }

    private static void report(File file, Exception e, Analytics analytics) {
        ApptimizeLog.logWarningWithThrowable(TAG, file.getName(), e);
        analytics.getErrorReporter().report(InternalEventType.ERROR, e);
    }

    /**
     * Maps each key of the object to the result ResultItem.parse builds from that key's nested
     * object; an empty object gives an empty map.
     */
    private static Map<String, ValueResult> values(JSONObject json, Analytics analytics) throws JSONException {
        Map<String, ValueResult> values = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The cast throws ClassCastException for a result that is not a ValueResult; load
            // catches it and returns null.
            values.put(key, (ValueResult) ResultItem.parse(json.getJSONObject(key), analytics));
        }
        return values;
    }
}
