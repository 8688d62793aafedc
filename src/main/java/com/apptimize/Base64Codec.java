/*
 * encodeBlock turns up to three bytes into four characters of the standard alphabet. decodeBlock
 * reverses one four-character block using DECODE_TABLE, which the static block builds once from
 * the same alphabet. The three marker constants are negative, so they can never be mistaken for a
 * digit value, which runs from 0 to 63.
 */
package com.apptimize;

/**
 * Block conversions of the standard base64 alphabet, used by Base64OutputStream.
 */
class Base64Codec {
    static final byte WHITE_SPACE = -5;
    static final byte EQUALS_SIGN = -1;
    static final byte INVALID = -9;

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private static final byte[] DECODE_TABLE = new byte[128];

    static {
        java.util.Arrays.fill(DECODE_TABLE, INVALID);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
        DECODE_TABLE['='] = EQUALS_SIGN;
        DECODE_TABLE[' '] = WHITE_SPACE;
        DECODE_TABLE['\t'] = WHITE_SPACE;
        DECODE_TABLE['\n'] = WHITE_SPACE;
        DECODE_TABLE['\r'] = WHITE_SPACE;
        DECODE_TABLE['\f'] = WHITE_SPACE;
    }

    /**
     * Value of each 7-bit character: 0-63 for digits, EQUALS_SIGN, WHITE_SPACE or INVALID.
     */
    static byte[] getDecodeTable(int options) {
        return DECODE_TABLE;
    }

    /**
     * Encodes the first {@code count} (1-3) bytes of {@code source} as four characters in
     * {@code dest}, padding with '='.
     */
    static byte[] encodeBlock(byte[] dest, byte[] source, int count, int options) {
        // Packs the bytes big-endian into 24 bits; for example "Ma" with count 2 gives 0x4D6100,
        // whose 6-bit groups 19, 22 and 4 become TWE, and the missing fourth group becomes =,
        // giving TWE=.
        int bits = (count > 0 ? (source[0] & 0xFF) << 16 : 0)
                | (count > 1 ? (source[1] & 0xFF) << 8 : 0)
                | (count > 2 ? (source[2] & 0xFF) : 0);
        dest[0] = ALPHABET[(bits >>> 18) & 0x3F];
        dest[1] = ALPHABET[(bits >>> 12) & 0x3F];
        dest[2] = count > 1 ? ALPHABET[(bits >>> 6) & 0x3F] : (byte) '=';
        dest[3] = count > 2 ? ALPHABET[bits & 0x3F] : (byte) '=';
        return dest;
    }

    /**
     * Decodes four characters at {@code sourceOffset} into {@code dest}; returns the number of
     * bytes written (1-3, fewer when the block ends in '=').
     */
    static int decodeBlock(byte[] source, int sourceOffset, byte[] dest, int destOffset, int options)
            throws java.io.IOException {
        // Padding may only appear in the last two places, because the first two characters are
        // needed to form even one byte.
        if (source[sourceOffset] == '=' || source[sourceOffset + 1] == '=') {
            throw new java.io.IOException("misplaced padding in base64 input");
        }
        // The & 0x7F keeps every index inside the 128-entry table, even for bytes with the high
        // bit set; the caller must supply four bytes from sourceOffset and room for three at
        // destOffset.
        int bits = (DECODE_TABLE[source[sourceOffset] & 0x7F] << 18)
                | (DECODE_TABLE[source[sourceOffset + 1] & 0x7F] << 12);
        dest[destOffset] = (byte) (bits >>> 16);
        if (source[sourceOffset + 2] == '=') {
            return 1;
        }
        bits |= DECODE_TABLE[source[sourceOffset + 2] & 0x7F] << 6;
        dest[destOffset + 1] = (byte) (bits >>> 8);
        if (source[sourceOffset + 3] == '=') {
            return 2;
        }
        bits |= DECODE_TABLE[source[sourceOffset + 3] & 0x7F];
        dest[destOffset + 2] = (byte) bits;
        return 3;
    }
}
