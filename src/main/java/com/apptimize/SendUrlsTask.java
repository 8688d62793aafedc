package com.apptimize;

import java.util.Iterator;
import java.util.List;

final class SendUrlsTask extends BaseRunnable {
    final List urls;
    final ApiClient apiClient;
    final String urlsHash;
    ConfigFetcher fetcher;
    private static final String logPrefix;
    
    static {
        logPrefix = decode("");
    }

    // XORs each character with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            char key;
            switch (index % 5) {
                case 0: {
                    key = '\u000b';
                    break;
                }
                case 1: {
                    key = '\u0001';
                    break;
                }
                case 2: {
                    key = '=';
                    break;
                }
                case 3: {
                    key = '\u0002';
                    break;
                }
                default: {
                    key = '\u001d';
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
    
    SendUrlsTask(final List urls, final ApiClient apiClient, final String urlsHash) {
        this.urls = urls;
        this.apiClient = apiClient;
        this.urlsHash = urlsHash;
    }
    
    @Override
    public void run() {
        final boolean stopEarly = ResultItem.stopEarly;
        final Iterator<String> iterator = this.urls.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            final String url = iterator.next();
            ApptimizeLog.logForcedVerbose(ConfigFetcher.TAG, SendUrlsTask.logPrefix + url);
            this.apiClient.fetch(url, "", new ApiResponseCallback(this));
            if (stopEarly) {
                break;
            }
        } while (!stopEarly);
    }
}
