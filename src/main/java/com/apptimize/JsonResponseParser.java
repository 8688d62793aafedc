/*
 * Builds a request whose URL joins the base, the client's suffix, a fixed segment from
 * lookupStrings and a random non-negative number. It sends the given body using the method stored
 * in lookupStrings. The response stream is parsed into a JSONObject by the client's jsonReader,
 * and parse failures surface as IOException.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class JsonResponseParser extends ApiRequest<JSONObject> {
    final ApiClient apiClient;
    private static final String[] lookupStrings;
    
    public JsonResponseParser(final ApiClient apiClient, final String baseUrl, final String body) {
        super(apiClient, null);
        // The toggle value is read before any field is set, so the flip below is based on its
        // state at entry.
        final boolean flag = ApiClient.toggle;
        this.apiClient = apiClient;
        // Casting to long before Math.abs keeps the number non-negative even for
        // Integer.MIN_VALUE, which becomes 2147483648; the random part varies the URL from one
        // request to the next.
        this.url = baseUrl + apiClient.urlSuffix + com.apptimize.JsonResponseParser.lookupStrings[0] + Math.abs((long)apiClient.random.nextInt());
        this.body = body;
        this.method = com.apptimize.JsonResponseParser.lookupStrings[1];
        // When BuildFlags.enabled is set, each construction flips the shared ApiClient.toggle.
        if (BuildFlags.enabled) {
            ApiClient.toggle = !flag;
        }
    }
    
    @Override
    public JSONObject parseResponse(final InputStream inputStream) throws IOException {
        try {
            return this.apiClient.jsonReader.read(inputStream);
        }
        catch (ParseException ex) {
            throw new IOException(ex);
        }
    }
    
    static {
        lookupStrings = new String[] { decode(""), decode("") };
    }
    
    // Characters are unmasked by XOR with a key that repeats every five positions.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0: {
                    mask = 127;
                    break;
                }
                case 1: {
                    mask = 82;
                    break;
                }
                case 2: {
                    mask = 69;
                    break;
                }
                case 3: {
                    mask = 47;
                    break;
                }
                default: {
                    mask = 33;
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ mask);
            ++index;
        }
        return new String(chars).intern();
    }
}
