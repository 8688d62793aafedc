package com.apptimize;

public interface Transport {
    public Stream getStream();
    public void writeBytes(byte[] b);
    public void write(byte[] b);
    public void flush();
    public void close();
}
