/*
 * The caller passes an AtomicReference and reads the clip from it once the thread is done. The
 * reference stays unchanged when there is no clipboard service or the read fails.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

// Reads the clipboard, under the service name AppUtils uses, on a thread with its own looper.
final class ClipDataReaderThread extends Thread {
    final Context context;
    final AtomicReference<ClipData> clipData;

    ClipDataReaderThread(Context context, AtomicReference<ClipData> clipData) {
        this.context = context;
        this.clipData = clipData;
    }

    @Override
    public void run() {
        // Gives this new thread a looper before the clipboard service is touched, for code that
        // needs one on the calling thread.
        Looper.prepare();
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(AppUtils.stringTable[34]);
            if (clipboard != null) {
                clipData.set(clipboard.getPrimaryClip());
            }
        } catch (RuntimeException e) {
            // Only the exception's class name is logged, and nothing propagates out of the thread.
            ApptimizeLog.logForcedWarning(AppUtils.logTag, e.getClass().getName());
        }
    }
}
