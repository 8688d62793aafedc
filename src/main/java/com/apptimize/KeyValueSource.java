/*
 * resolve returns null at each missing step: no metadata, no template under the key, or a URL that
 * buildUrl does not produce. Otherwise it returns the tag set stored under that URL, which is also
 * null while none is stored. writeTo writes only the key, under a field name from
 * TriggerCondition.strings, and logDetails logs it.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value of a targeting rule: the set of keys the server lists at a URL. The URL comes from the
 * config's template with this name, filled from the SDK parameters; the fetched set is one of the
 * context's tag sets, stored under that URL.
 */
class KeyValueSource extends Criterion {
    private final String key;

    KeyValueSource(String key) {
        this.key = key;
    }

    static String getKey(KeyValueSource source) {
        return source.key;
    }

    @Override
    public Object resolve(EvalContext evalContext) {
        if (evalContext.getMetadata() == null) {
            return null;
        }
        Map<String, ?> templates = evalContext.getMetadata().getUrlTemplates();
        Object template = templates == null ? null : templates.get(key);
        if (template == null) {
            return null;
        }
        // toString lets a template of any type be used as URL text.
        String url = TriggerCondition.buildUrl(template.toString(), evalContext.getParameters(), evalContext.getAppKeyId());
        return url == null ? null : evalContext.getTagSets().get(url);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(TriggerCondition.strings[48], key);
    }

    @Override
    public void logDetails() {
        ApptimizeLog.logForcedVerbose(TriggerCondition.LOG_TAG, key);
    }
}
