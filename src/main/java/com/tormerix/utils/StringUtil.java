/*
 * Formats byte ranges as upper-case hex, with or without spaces, and converts single hex digit
 * characters, for the other helpers in this package.
 */
package com.tormerix.utils;

public class StringUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Upper-case hex with a space between bytes, as for a debug dump. */
    public static String toHexString(byte[] data) {
        return toHexString(data, true);
    }

    public static String toHexString(byte[] data, boolean withSpace) {
        // A null data throws NullPointerException here, at data.length.
        return toHexString(data, 0, data.length, withSpace);
    }

    static String toHexString(byte[] data, int offset, int len, boolean withSpace) {
        // A capacity of len * 3 covers the spaced form: two digits and one separator per byte.
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = offset; i < offset + len; i++) {
            // The space goes before every byte but the first: {0x9F, 0x06} gives "9F 06", or
            // "9F06" without spaces.
            if (withSpace && i > offset) {
                sb.append(' ');
            }
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /** The value of one hex digit; anything else throws NumberFormatException. */
    static int hexDigit(int c) {
        int d = Character.digit(c, 16);
        if (d < 0) {
            throw new NumberFormatException("Not a hex digit: '" + (char) c + "'");
        }
        return d;
    }
}
