/*
 * Packs ASCII hex digits two to a byte, into a new array or into the caller's, and pads an odd
 * count with a zero nibble at either end. Formatting bytes back to hex goes through StringUtil.
 */
package com.tormerix.utils;

/** Conversions between ASCII hex digits and packed bytes (two digits a byte). */
public class BCDASCII {

    /** Returns the packed bytes of len ASCII digits of ascii from offset. */
    public static byte[] fromASCIIToBCD(byte[] ascii, int offset, int len, boolean rightAlign) {
        byte[] bcd = new byte[(len + 1) / 2];
        fromASCIIToBCD(ascii, offset, len, bcd, 0, rightAlign);
        return bcd;
    }

    /**
     * Packs len ASCII hex digits of ascii from offset into bcd from bcdOffset, (len + 1) / 2 bytes.
     * With an odd count the spare nibble is 0: at the end ("123" gives 12 30) or, with rightAlign,
     * at the start (01 23).
     */
    public static void fromASCIIToBCD(byte[] ascii, int offset, int len, byte[] bcd, int bcdOffset, boolean rightAlign) {
        int shift = rightAlign ? len % 2 : 0;
        for (int i = 0; i < (len + 1) / 2; i++) {
            // The digits are ORed in below, so the target bytes must be zeroed first; otherwise
            // old contents of bcd would mix into the result.
            bcd[bcdOffset + i] = 0;
        }
        for (int i = 0; i < len; i++) {
            // When rightAlign is on and len is odd, shift moves every digit one nibble to the
            // right. For "123", n runs 1, 2, 3, which gives 0x01 and then 0x23.
            int n = i + shift;
            // A byte that is not a hex digit throws NumberFormatException after the earlier bytes
            // have already been written.
            int digit = StringUtil.hexDigit(ascii[offset + i]);
            bcd[bcdOffset + n / 2] |= (byte) (n % 2 == 0 ? digit << 4 : digit);
        }
    }

    /** The first len bytes as upper-case hex without spaces. */
    public static String bytesToHexString(byte[] data, int len) {
        return StringUtil.toHexString(data, 0, len, false);
    }
}
