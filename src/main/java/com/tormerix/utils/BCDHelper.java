/*
 * Debug-dump and packed-digit helpers built on StringUtil and BCDASCII.
 */
package com.tormerix.utils;

public class BCDHelper {

    /** The first len bytes (at most all of data) as spaced hex, for logs. */
    public static String hex2DebugHexString(byte[] data, int len) {
        if (data == null) {
            return "null";
        }
        // Clamping len to the range 0 to data.length lets callers pass a length larger than the
        // data without an exception.
        return StringUtil.toHexString(data, 0, Math.max(0, Math.min(len, data.length)), true);
    }

    /** Each byte as its two digits, high nibble first: {0x27, 0x10} gives "2710". */
    public static String bcdToString(byte[] data, int offset, int len) {
        return StringUtil.toHexString(data, offset, len, false);
    }

    /**
     * Packs the first len characters of str (hex digits) two to a byte, high nibble first. An odd
     * len gives a last byte whose low nibble is 0: "123" gives {0x12, 0x30}.
     */
    public static byte[] stringToBcd(String str, int len) {
        // getBytes uses the default charset; each hex digit is one byte, so len counts characters.
        return BCDASCII.fromASCIIToBCD(str.getBytes(), 0, len, false);
    }
}
