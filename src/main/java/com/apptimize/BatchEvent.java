/*
 * A queued event that carries a count, a set of ids and a list of ExperimentRecord spans, all read
 * once from a BatchEventBuilder, and writes them into a JSON object. create() supplies the
 * builder.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BatchEvent extends QueuedEvent {
    /**
     * Key for the span array; the static block derives it once by XORing each character with a
     * mask chosen by its position modulo 5, then interns the result.
     */
    private static final String arrayKey;

    static {
        // Decodes the key under which the span values are written
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        while (pos < length) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 18;
                    break;
                case 1:
                    mask = 67;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 112;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        }
        arrayKey = new String(chars).intern();
    }

    public static BatchEventBuilder<?> create() {
        return new PrimaryRequestBuilder(BuilderContext.PRIMARY);
    }

    protected BatchEvent(BatchEventBuilder<?> builder) {
        super(builder);
        this.count = BatchEventBuilder.getCount(builder);
        // The ids and spans are copied into new collections, so later builder changes don't reach
        // the event, and duplicate ids collapse in the set.
        this.ids = Collections.unmodifiableSet(new HashSet<>(BatchEventBuilder.getIds(builder)));
        this.spans = new ArrayList<>(BatchEventBuilder.getSpans(builder));
    }

    @Override
    protected void writeJson(JSONObject object) throws JSONException {
        boolean flag = QueuedEvent.flowFlag;
        object.put("", this.count);
        object.put("", new JSONArray(this.ids));
        JSONArray array = new JSONArray();
        for (ExperimentRecord span : this.spans) {
            // Only spans with both ends set are written
            if (span.getGeneration() != -1L && span.getVariantIndex() != -1L) {
                array.put(span.toJsonArray());
            }
            // When QueuedEvent.flowFlag is set, the loop stops after the first span, whether or
            // not that span was written.
            if (flag) {
                break;
            }
        }
        // The span key is written only when at least one span had both values set.
        if (array.length() > 0) {
            object.put(arrayKey, array);
        }
    }

    private final int count;
    private final Set<Long> ids;
    private final List<ExperimentRecord> spans;
}
