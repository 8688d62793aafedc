/*
 * Byte-level connection abstraction: writes and flushes bytes, exposes a stream listener, and
 * closes.
 */
package com.apptimize;

public interface Transport {
    public SocketListener getStream();
    public void writeBytes(byte[] b);
    public void write(byte[] b);
    public void flush();
    public void close();
}
