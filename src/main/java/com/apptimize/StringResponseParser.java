/*
 * A request to the given URL and tag, sent with the method stored in lookupStrings, that reads the
 * whole response body and decodes it as text using a charset name also held in lookupStrings.
 * Unlike JsonResponseParser, it sets no body and uses the URL exactly as given.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

class StringResponseParser extends ApiRequest<String> {
    final ApiClient apiClient;
    private static final String[] lookupStrings;
    
    public StringResponseParser(final ApiClient apiClient, final String url, final String tag) {
        super(apiClient, null);
        this.apiClient = apiClient;
        this.url = url;
        this.tag = tag;
        this.method = com.apptimize.StringResponseParser.lookupStrings[0];
    }
    
    @Override
    public String parseResponse(final InputStream inputStream) throws IOException {
        // The whole stream is read into memory before decoding. An unsupported charset name raises
        // UnsupportedEncodingException, which is an IOException.
        return new String(StreamUtils.readFully(inputStream), com.apptimize.StringResponseParser.lookupStrings[1]);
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
                    mask = 1;
                    break;
                }
                case 1: {
                    mask = 64;
                    break;
                }
                case 2: {
                    mask = 2;
                    break;
                }
                case 3: {
                    mask = 96;
                    break;
                }
                default: {
                    mask = 20;
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ mask);
            ++index;
        }
        return new String(chars).intern();
    }
}
