/*
 * Wraps system property access and parses the header of a BER-TLV element. TLVParse_new reads the
 * tag and length at an offset and reports where the value starts. TLVParse narrows that result to
 * shorts for tags of up to two bytes.
 */
package com.tormerix.utils;

import android.os.SystemProperties;

public class AppUtil {

    /** Reads a system property; def when it is unset. */
    public static String getProp(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static void setProp(String key, String value) {
        SystemProperties.set(key, value);
    }

    /** Big-endian: the high byte first. */
    public static byte[] shortToByte2(short value) {
        // 0x1234 gives {0x12, 0x34}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Parses the BER-TLV element that starts at offset and returns {tag, value offset, value
     * length}. The tag takes more bytes while the low five bits of its first byte are all set and
     * then while bit 8 of the byte read is set, so 9F06 is two bytes and DF8119 three (at most four).
     * A length byte of 0x81 to 0x84 is followed by that many length bytes, high first; four of them
     * can give a negative int. When the tag or length does not fit in data, or the length form is
     * 0x80 or above 0x84, the array is empty. Whether the value fits is left to the caller.
     */
    public static int[] TLVParse_new(byte[] data, int offset) {
        if (data == null || offset < 0 || offset >= data.length) {
            return new int[0];
        }
        int i = offset;
        // Example with 9F 06 07 at offset 0: 0x9F has its low five bits set, so the loop reads 06,
        // whose bit 8 is clear, and stops with tag 0x9F06. The length byte 07 then gives {0x9F06,
        // 3, 7}.
        int tag = data[i++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            int b;
            do {
                // The check runs before each continuation byte, so a fifth tag byte, or data that
                // ends inside the tag, gives the empty array.
                if (i >= data.length || i - offset >= 4) {
                    return new int[0];
                }
                b = data[i++] & 0xFF;
                // When the first byte is 0x80 or more, a four-byte tag sets the sign bit and the
                // int is negative.
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
        }
        if (i >= data.length) {
            return new int[0];
        }
        int len = data[i++] & 0xFF;
        if (len >= 0x80) {
            int n = len & 0x7F;
            if (n == 0 || n > 4 || i + n > data.length) {
                return new int[0];
            }
            // 81 C8 gives 200 and 82 01 2C gives 300. i ends just past the length bytes, which is
            // the value offset returned.
            len = 0;
            for (; n > 0; n--) {
                len = (len << 8) | (data[i++] & 0xFF);
            }
        }
        return new int[]{tag, i, len};
    }

    /**
     * TLVParse_new with the three numbers as shorts, for tags of at most two bytes: the tag is cast
     * (9F06 becomes negative), an offset or length above 0x7FFF becomes -1. A longer tag gives an
     * empty array.
     */
    public static short[] TLVParse(byte[] data, int offset) {
        int[] tlv = TLVParse_new(data, offset);
        // Rejects an empty result and any tag with bits above 16, which includes the negative
        // four-byte tags.
        if (tlv.length != 3 || (tlv[0] & ~0xFFFF) != 0) {
            return new short[0];
        }
        // (short) 0x9F06 is -24826; masking it with 0xFFFF gives 0x9F06 back.
        return new short[]{(short) tlv[0], toShort(tlv[1]), toShort(tlv[2])};
    }

    private static short toShort(int value) {
        // Negative lengths from four length bytes and values above 32767 both map to -1, so -1
        // stands for an out-of-range offset or length alike.
        return value < 0 || value > Short.MAX_VALUE ? -1 : (short) value;
    }
}
