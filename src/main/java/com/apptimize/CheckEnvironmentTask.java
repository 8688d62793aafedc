package com.apptimize;

class CheckEnvironmentTask extends BaseRunnable {
    final ConfigFetcher fetcher;
    final Analytics environment;
    private static final String noEnvironmentMessage;
    
    static {
        noEnvironmentMessage = decode("");
    }

    // XORs each character with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            char key;
            switch (index % 5) {
                case 0: {
                    key = 'T';
                    break;
                }
                case 1: {
                    key = 'u';
                    break;
                }
                case 2: {
                    key = 'V';
                    break;
                }
                case 3: {
                    key = 'I';
                    break;
                }
                default: {
                    key = '\u000b';
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
    
    CheckEnvironmentTask(final ConfigFetcher fetcher, final Analytics environment) {
        this.fetcher = fetcher;
        this.environment = environment;
    }
    
    @Override
    public void run() {
        final boolean stopEarly = ResultItem.stopEarly;
        if (!this.environment.getConfig().isEnabled()) {
            return;
        }
        boolean loaded = false;
        int attempts = 0;
        // Up to two load attempts.
        do {
            if (this.fetcher.attemptLoad()) {
                loaded = true;
                if (!stopEarly) {
                    break;
                }
            }
            if (++attempts >= 2) {
                break;
            }
        } while (!stopEarly);
        if (!loaded) {
            ApptimizeLog.logWarning(ConfigFetcher.TAG, CheckEnvironmentTask.noEnvironmentMessage);
            this.fetcher.handleMissingEnvironment();
        }
        this.fetcher.finish();
    }
}
