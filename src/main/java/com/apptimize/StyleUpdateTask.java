/*
 * Runnable that, when run, queues a StyleApplyStep wrapping itself, and so its style version and
 * style list, on the tree's activity runner through scheduleTask.
 */
package com.apptimize;

import java.util.List;

class StyleUpdateTask extends BaseRunnable {
    final ComponentTree outer;
    final Integer styleVersion;
    final List styles;
    StyleUpdateTask(ComponentTree outer, Integer styleVersion, List styles) {
        this.outer = outer;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }
    @Override
    public void run() {
        outer.activityRunner.scheduleTask(new StyleApplyStep(this));
    }

}
