/*
 * Reads entries from the tree's config source and checks them with the tree's validator. If they
 * are valid, it pushes them into the tree's scope. When built with applyImmediately, it then hands
 * a NodeApplyTask to the activity runner's runWhenActive. Invalid entries only produce a forced
 * info log.
 */
package com.apptimize;

import java.util.List;

class ApplyConfigTask extends BaseRunnable {
    final ComponentTree outer;
    final boolean applyImmediately;
    
    ApplyConfigTask(ComponentTree outer, boolean applyImmediately) {
        this.outer = outer;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        final List entries = outer.configSource.getEntries();
        if (outer.configValidator.isValid(entries)) {
            // The entries are fetched again here rather than reusing the validated list, so the
            // scope receives whatever the source returns at this moment.
            outer.scope.update(outer.configSource.getEntries());
            if (this.applyImmediately) {
                outer.activityRunner.runWhenActive(new NodeApplyTask(this));
            }
        } else {
            ApptimizeLog.logForcedInfo(ComponentTree.TAG, logMessage);
        }
    }

    /**
     * Fixed log text for rejected entries, set once by the static block below.
     */
    private static final String logMessage;

    static {
        // XOR-decodes the stored string with a repeating five-value key
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key repeats every five characters: index 7 uses 7 % 5 = 2, so key 42.
            switch (index % 5) {
                case 0: key = 95; break;
                case 1: key = 124; break;
                case 2: key = 42; break;
                case 3: key = 90; break;
                default: key = 106; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        logMessage = new String(chars).intern();
    }
}
