package com.apptimize;

public class Base64OutputStream extends java.io.FilterOutputStream {
    private byte[] tmpBuffer;
    private byte[] decodeTable;

    private int lineBytes;

    private int bufferSize;
    private int bufferPos;
    private int options;
    private byte[] buffer;

    private boolean breakLines;
    private boolean encode;

    private boolean suspended;

    private static final String[] messages = {decode(""), decode("")};

    // Stored strings are XOR-ed with a repeating five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public Base64OutputStream(java.io.OutputStream out, int options) {
        super(out);
        boolean flag = ControlFlags.flag;
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        this.bufferSize = encode ? 3 : 4;
        this.buffer = new byte[bufferSize];
        this.bufferPos = 0;
        this.lineBytes = 0;
        this.suspended = false;
        this.tmpBuffer = new byte[4]; // Small buffer to hold converted data
        this.options = options;
        this.decodeTable = Base64Codec.getDecodeTable(options);
        if (ToggleFlags.enabled) {
            ControlFlags.flag = !flag;
        }
    }   // end constructor

    /**
     * Writes the byte to the output stream after
     * converting to/from Base64 notation.
     * When encoding, bytes are buffered three
     * at a time before the output stream actually
     * gets a write() call.
     * When decoding, bytes are buffered four
     * at a time.
     *
     * @param theByte the byte to write
     */
    @Override
    public void write(int theByte)
            throws java.io.IOException {
        // Encoding suspended?
        boolean flag = ControlFlags.flag;
        if (this.suspended) {
            this.out.write(theByte);
            return;
        } // end if: suspended

        if (this.encode) {
            buffer[bufferPos++] = (byte) theByte;
            if (bufferPos < bufferSize) {
                return;
            }
            out.write(Base64Codec.encodeBlock(tmpBuffer, this.buffer, this.bufferSize, this.options));
            this.lineBytes += 4;
            if (breakLines && lineBytes >= 76) {
                out.write(10);
                this.lineBytes = 0;
            }
            this.bufferPos = 0;
            if (!flag) {
                return;
            }
        }
        if (decodeTable[(theByte & 0x7F)] > Base64Codec.WHITE_SPACE) {
            this.buffer[this.bufferPos++] = (byte) theByte;
            if (this.bufferPos < this.bufferSize) {
                return;
            }
            int len = Base64Codec.decodeBlock(this.buffer, 0, this.tmpBuffer, 0, this.options);
            this.out.write(this.tmpBuffer, 0, len);
            this.bufferPos = 0;
            if (!flag) {
                return;
            }
        }
        if (decodeTable[(theByte & 0x7F)] != Base64Codec.WHITE_SPACE) {
            throw new java.io.IOException(messages[0]);
        }

    }   // end write


    /**
     * Calls {@link #write(int)} repeatedly until <var>len</var>
     * bytes are written.
     *
     * @param theBytes array from which to read bytes
     * @param off      offset for array
     * @param len      max number of bytes to read into array
     */
    @Override
    public void write(byte[] theBytes, int off, int len)
            throws java.io.IOException {
        // Encoding suspended?
        boolean flag = ControlFlags.flag;
        if (this.suspended) {
            this.out.write(theBytes, off, len);
            return;
        } // end if: suspended

        for (int i = 0; i < len; i++) {
            write(theBytes[off + i]);
            if (flag) {
                break;
            }
        } // end for: each byte written
    }   // end write


    /**
     * Pads the buffer without closing the stream.
     *
     * @throws java.io.IOException - if there's an error.
     */
    public void finish() throws java.io.IOException {
        // Flush any leftovers

        if (this.bufferPos > 0) {
            if (encode) {
                out.write(Base64Codec.encodeBlock(tmpBuffer, this.buffer, this.bufferPos, options));
                bufferPos = 0;
                if (!ControlFlags.flag) {
                    return;
                }
            }
            throw new java.io.IOException(messages[1]);
        } // end if: buffer partially full
    }   // end finish

    /**
     * Flushes and closes the stream.
     */
    @Override
    public void close() throws java.io.IOException {
        // 1. Ensure that pending characters are written
        finish();

        // 2. Actually close the stream
        // Base class both flushes and closes.
        super.close();

        this.buffer = null;
        this.out = null;
    }   // end close
}
