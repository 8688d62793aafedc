/*
 * Holds the API client, URL and listener for one key-set request. KeySetParser copies a
 * StringResponseParser's client, headers, URL, method and tag, lets it read the body as text, and
 * parses that text as a JSON array of strings. Both listener outcomes carry the URL.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

// Fetches a set of keys (a JSON array of strings) from a URL and tells its listener.
class KeyRequestClient {
    static final String TAG = KeyRequestClient.class.getSimpleName();

    final ApiClient apiClient;
    final String url;
    final Listener callback;

    KeyRequestClient(ApiClient apiClient, String url, Listener callback) {
        this.apiClient = apiClient;
        this.url = url;
        this.callback = callback;
    }

    interface Listener {
        void onSuccess(String url, Set<String> keys);

        void onFailure(String url);
    }

    // The request of a StringResponseParser (its URL, method and charset), its text read as a set of keys.
    static final class KeySetParser extends ApiRequest<Set<String>> {
        final StringResponseParser text;

        KeySetParser(StringResponseParser text) {
            super(text.apiClient, text.headers);
            this.text = text;
            this.url = text.url;
            this.method = text.method;
            this.tag = text.tag;
        }

        @Override
        public Set<String> parseResponse(InputStream inputStream) throws IOException {
            try {
                // Duplicates collapse: ["a","b","a"] gives {"a","b"}. Invalid JSON or a bad
                // element raises a JSONException, which is rethrown as IOException so callers
                // handle it like a read failure.
                JSONArray array = new JSONArray(text.parseResponse(inputStream));
                Set<String> keys = new HashSet<String>();
                for (int i = 0; i < array.length(); i++) {
                    keys.add(array.getString(i));
                }
                return keys;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
