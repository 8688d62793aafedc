package com.apptimize;

class AddEntryTask extends BaseRunnable {
    final EntryStore store;
    final Builder entryBuilder;
    final DeliveryMode deliveryMode;
    private static final String entryKey;
    
    static {
        entryKey = decode("");
    }

    // XORs each character with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            char key;
            switch (index % 5) {
                case 0: {
                    key = '~';
                    break;
                }
                case 1: {
                    key = '\n';
                    break;
                }
                case 2: {
                    key = '4';
                    break;
                }
                case 3: {
                    key = 'V';
                    break;
                }
                default: {
                    key = '\u0003';
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
    
    AddEntryTask(final EntryStore store, final Builder entryBuilder, final DeliveryMode deliveryMode) {
        this.store = store;
        this.entryBuilder = entryBuilder;
        this.deliveryMode = deliveryMode;
    }
    
    @Override
    public void run() {
        boolean committed = false;
        if (this.store.owner.environment.getConfig().isEnabled()) {
            EntryStore.prepare(this.store);
            EntryStore.commitEntry(this.store, this.entryBuilder, this.deliveryMode);
            committed = true;
        }
        if (committed && !QueuedEvent.shouldStop) {
            return;
        }
        this.store.owner.pendingCallback.addEntry(AddEntryTask.entryKey, this.entryBuilder, this.deliveryMode);
    }
}
