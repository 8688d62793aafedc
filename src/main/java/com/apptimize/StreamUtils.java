/*
 * Reads an input stream to its end and returns everything as one byte array.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Copies chunks of up to 4096 bytes until read returns -1. The stream is left open for the
     * caller to close, and an IOException from read propagates and loses the bytes read so far.
     */
    static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
