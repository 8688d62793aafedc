/*
 * Turns a base64 string into raw bytes by streaming its ASCII bytes through Base64OutputStream
 * into a memory buffer.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class PayloadDecoder {
    /**
     * Turns a base64 payload (dex or native library) into its bytes.
     */
    static byte[] decode(String payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Base64OutputStream decoder = new Base64OutputStream(bytes, 0);
        // Base64 text is plain ASCII; if the charset name were unsupported, getBytes would throw
        // UnsupportedEncodingException, which is an IOException.
        byte[] chars = payload.getBytes("US-ASCII");
        decoder.write(chars, 0, chars.length);
        // The stream is closed before toByteArray, so anything it holds back until close is part
        // of the result.
        decoder.close();
        return bytes.toByteArray();
    }
}
