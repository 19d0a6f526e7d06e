/*
 * Static helpers that the SDK managers share: hex text to bytes and back, fixed-width big- and
 * little-endian number packing, a sleep that keeps the interrupt flag, and a version log line.
 */
package com.pos.sdk.utils;

import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;

/**
 * Byte and hex conversions and small helpers shared by the SDK classes.
 */
public class PosUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex without separators; null gives null.
     */
    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift undoes sign extension, so byte 0x9F gives the digits 9 and F
            // rather than a negative index.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Parses hex text, with or without spaces. Null, an odd count of digits or a non-hex
     * character gives null.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Only plain spaces are removed; a tab or a newline fails the digit check and gives null.
        String s = hex.replace(" ", "");
        if (s.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts both cases, so "9f" and "9F" give the same byte.
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static int bytesToIntBe(byte[] data) {
        // Reads exactly the first four bytes, high byte first: {00, 00, 01, 00} gives 256. A
        // shorter array throws ArrayIndexOutOfBoundsException.
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    public static short bytesToShortBe(byte[] data) {
        return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
    }

    public static byte[] intToBytesLe(int value) {
        // Low byte first, the reverse of bytesToIntBe: 256 gives 00 01 00 00.
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again rather than dropping it, so code after the return can
            // still see the interruption; the sleep ends early in that case.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Logs the SDK version that the caller runs with.
     */
    public static void checkVersion(String tag) {
        PosLog.d(tag, "sdk version: " + PosConstants.SDK_VERSION);
    }
}
