/*
 * Applies a fetched JSON configuration response. If the fetcher has a response handler, the
 * response's remote sets go to it first, and a handler that then reports disabled ends the run
 * with the refreshing flag set to false. Otherwise the response is parsed into a ServerConfig and
 * passed to the transport together with the urls hash, one response header value and a
 * ResetFlagTask callback. A JSON or API failure logs an error and sets the flag to true.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ProcessResponseTask extends BaseRunnable {
    final ConfigFetcher fetcher;
    final JSONObject response;
    final HttpURLConnection httpURLConnection;
    final String urlsHash;
    private static final String[] errorMessages;
    
    static {
        errorMessages = new String[] { decode(""), decode(""), decode("") };
    }

    // XORs each character with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            char key;
            switch (index % 5) {
                case 0: {
                    key = 'J';
                    break;
                }
                case 1: {
                    key = '=';
                    break;
                }
                case 2: {
                    key = ',';
                    break;
                }
                case 3: {
                    key = 'x';
                    break;
                }
                default: {
                    key = 'A';
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
    
    ProcessResponseTask(final ConfigFetcher fetcher, final JSONObject response, final HttpURLConnection httpURLConnection, final String urlsHash) {
        this.fetcher = fetcher;
        this.response = response;
        this.httpURLConnection = httpURLConnection;
        this.urlsHash = urlsHash;
    }
    
    @Override
    public void run() {
        try {
            // A null handler skips both the remote sets and the enabled check, so parsing goes
            // ahead.
            if (this.fetcher.responseHandler != null) {
                this.fetcher.responseHandler.applyRemoteSets(this.response);
                if (!this.fetcher.responseHandler.isEnabled()) {
                    ConfigFetcher.setRefreshing(false);
                    return;
                }
            }
            final ServerConfig parsed = ServerConfig.parse(this.response, this.fetcher.parserConfig);
            // HttpURLConnection.getHeaderField returns null when the header is absent, and that
            // null is passed to the transport as it is.
            final String headerField = this.httpURLConnection.getHeaderField(ProcessResponseTask.errorMessages[2]);
            // The ResetFlagTask built from this task is the callback given to the transport; when
            // run, it sets the refreshing flag to true, the same value the failure paths set.
            this.fetcher.transport.trackEventWithCallback(parsed, this.urlsHash, headerField, new ResetFlagTask(this));
        }
        catch (JSONException ex) {
            ApptimizeLog.logErrorWithThrowable(ConfigFetcher.TAG, ProcessResponseTask.errorMessages[0], ex);
            ConfigFetcher.setRefreshing(true);
        }
        catch (ApiException ex) {
            ApptimizeLog.logErrorWithThrowable(ConfigFetcher.TAG, ProcessResponseTask.errorMessages[1], ex);
            ConfigFetcher.setRefreshing(true);
        }
    }
}
