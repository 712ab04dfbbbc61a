// Stand-in for Packet of the dashcam's P2P video SDK: byte-order and string helpers for IO control payloads.
package com.tutk.IOTC;

import java.nio.charset.Charset;

public class Packet {

    /** Reads four bytes at offset as a little-endian int. */
    public static int byteArrayToInt_Little(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 3] & 0xFF) << 24;
    }

    /** Writes value as four little-endian bytes. */
    public static byte[] intToByteArray_Little(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    /** Text of a NUL-terminated (or NUL-padded) byte buffer. */
    public static String byteToString(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        return new String(data, 0, len, Charset.forName("UTF-8"));
    }
}
